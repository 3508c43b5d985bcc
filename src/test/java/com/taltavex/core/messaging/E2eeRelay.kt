/*
 * Routes ciphertext between test devices that all live in one process. Each Endpoint registers
 * itself in a map shared by all endpoints and publishes a pre-key bundle. It also wires an outbox,
 * a session resolver and a delivery engine whose API appends envelopes to the recipient's mailbox.
 * A session is set up when a sender first resolves a peer's devices, using that peer's bundle.
 * Nothing is decrypted until the recipient calls receive, so a test must call sending and
 * receiving as separate steps.
 */
package com.taltavex.core.messaging

import com.taltavex.core.network.CiphertextDeliveryReceipt
import com.taltavex.core.network.CiphertextDeliveryRequest
import com.taltavex.core.network.NetworkResult
import com.taltavex.core.network.SecureMessageDeliveryEngine
import com.taltavex.core.network.SecureMessagingApi
import com.taltavex.core.protocol.CiphertextQueueDomain
import com.taltavex.core.protocol.EncryptedDeviceEnvelope
import com.taltavex.core.protocol.ExistingE2eeSessionState
import com.taltavex.core.protocol.MessagingAccountId
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.PersistentPreKeyBundleManager
import com.taltavex.core.protocol.SignalCiphertextKind
import com.taltavex.core.protocol.TransactionalE2eeInbox
import com.taltavex.core.protocol.TransactionalE2eeOutbox
import java.util.Base64

/**
 * The server's part for tests: it takes what a device's delivery engine submits and holds it for
 * the recipient, and it answers device lookups with the recipient's published pre-key bundle.
 */
class E2eeRelay {
    /**
     * Keyed by account id alone. A second Endpoint for the same account replaces the first, so
     * each account has at most one reachable device.
     */
    private val devices = mutableMapOf<String, Endpoint>()

    /**
     * Inner so that every endpoint reads and writes the relay's shared devices map.
     */
    inner class Endpoint(val device: MessagingDevice, domain: CiphertextQueueDomain) {
        // Generated once at construction; senders read it through their resolver to set up a
        // session with this device.
        private val bundle = PersistentPreKeyBundleManager(device.backend).generate(device.address.deviceId)
        val outbox = TransactionalE2eeOutbox.create(device.backend, device.address, domain = domain)
        private val inbox = TransactionalE2eeInbox.create(device.backend, device.address)
        private val mailbox = mutableListOf<EncryptedDeviceEnvelope>()

        init {
            // Registration is the only way other endpoints find this one. Looking up an account
            // that never made an Endpoint makes getValue throw NoSuchElementException.
            devices[device.account] = this
        }

        val resolver = object : RecipientE2eeSessionResolver {
            override suspend fun readyDevices(peerAccountId: String): List<MessagingDeviceAddress> {
                val peer = devices.getValue(peerAccountId)
                // A session is only set up when the state is not Ready, so later sends to the same
                // peer reuse the session. The result is always exactly one address, the peer's
                // single device.
                if (outbox.existingSessionState(peer.device.address, peer.bundle) != ExistingE2eeSessionState.Ready) {
                    outbox.establishSession(peer.device.address, peer.bundle)
                }
                return listOf(peer.device.address)
            }
        }

        // Every submit succeeds without any network. The idempotency key is ignored, so submitting
        // the same request twice appends two envelopes.
        val delivery = SecureMessageDeliveryEngine(outbox.queue(), object : SecureMessagingApi {
            override suspend fun submitCiphertext(request: CiphertextDeliveryRequest, idempotencyKey: String): NetworkResult<CiphertextDeliveryReceipt> {
                // Rebuilds the envelope from the request fields. valueOf throws
                // IllegalArgumentException when ciphertextKind is not the exact name of a
                // SignalCiphertextKind constant, and the Base64 decoder throws on malformed text.
                devices.getValue(request.recipientAccountId).mailbox += EncryptedDeviceEnvelope(
                    request.protocolVersion,
                    request.messageId,
                    MessagingDeviceAddress(MessagingAccountId(request.senderAccountId), request.senderDeviceId),
                    MessagingDeviceAddress(MessagingAccountId(request.recipientAccountId), request.recipientDeviceId),
                    SignalCiphertextKind.valueOf(request.ciphertextKind),
                    Base64.getDecoder().decode(request.ciphertextBase64),
                    request.createdAtEpochMillis,
                )
                // The receipt echoes the message id, recipient device and creation time; its last
                // field is null.
                return NetworkResult.Success(CiphertextDeliveryReceipt(request.messageId, request.recipientDeviceId, request.createdAtEpochMillis, null))
            }
        })

        /** Commits everything held for this device, as the inbound path does. */
        suspend fun receive(controls: IncomingContentControlReceiver? = null) {
            // Copying before clearing makes the loop run over a fixed list. Envelopes appended
            // while committing wait for the next receive.
            val held = mailbox.toList().also { mailbox.clear() }
            // Commits in arrival order. When controls is null, no control receiver is passed to
            // the commit.
            held.forEach { device.repository.decryptAndCommitIncoming(it, inbox, controls) }
        }
    }
}
