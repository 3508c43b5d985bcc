/*
 * Encrypts an outgoing call-signaling frame for one recipient device. protect first checks the
 * frame against the local sender, the recipient bundle and the clock, then encodes it. Inside one
 * store transaction it makes sure a session with a matching identity exists, encrypts with
 * libsignal using the signal id as message id, and wraps the output in the versioned container.
 * Failures return Rejected with a code and a permanent flag: true for bad input or an identity
 * conflict, false for clock, session-establishment and encryption failures. Plaintext and raw
 * ciphertext buffers are zeroed after use.
 */
package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceKeyBundle
import com.taltavex.core.protocol.LibSignalOneToOneProtocol
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.PersistentSignalProtocolStore
import com.taltavex.core.protocol.ProtocolStateBackend
import com.taltavex.core.protocol.SessionEstablishmentResult
import org.signal.libsignal.protocol.SignalProtocolAddress

/**
 * Call-signaling protector backed by persistent libsignal state.
 *
 * The inner [CallSignalingFrame] is encrypted with a Signal session to the recipient device and
 * wrapped in a versioned call-signal ciphertext container.
 */
class PersistentLibSignalCallSignalingProtector
    constructor(
        backend: ProtocolStateBackend,
        private val localAddress: MessagingDeviceAddress,
        private val nowEpochMillis: () -> Long = System::currentTimeMillis,
    ) : CallSignalingProtector {
        // The store is shared with the protocol, so ensureSession and encrypt read and write
        // session state inside the same transaction.
        private val store =
            PersistentSignalProtocolStore(backend)
        private val protocol =
            LibSignalOneToOneProtocol(
                store = store,
                localAddress = localAddress,
                nowEpochMillis = nowEpochMillis,
            )

        override suspend fun protect(
            frame: CallSignalingFrame,
            recipient: RecipientDeviceKeyBundle,
        ): CallSignalingProtectionResult {
            // Validation runs before encoding, so a rejected frame never touches the store.
            validateOutgoing(frame, recipient)?.let { return it }
            val inner =
                try {
                    RavenCallSignalingV1.encode(frame)
                } catch (_: Exception) {
                    return reject("CALL_SIGNAL_FRAME_ENCODING_FAILED", permanent = true)
                }
            // Abort exceptions thrown by ensureSession carry their own code and flag out of the
            // transaction; any other exception becomes a non-permanent encryption failure.
            return try {
                val container =
                    store.transaction {
                        ensureSession(recipient)
                        val encrypted =
                            protocol.encrypt(
                                messageId = frame.signalId.value,
                                recipient = recipient.address,
                                plaintext = inner,
                            )
                        try {
                            RavenCallSignalCiphertextV1.encode(
                                kind = encrypted.ciphertextKind,
                                ciphertext = encrypted.ciphertext,
                            )
                        } finally {
                            // The raw libsignal ciphertext is zeroed once the container has been
                            // encoded from it, or if encoding throws.
                            encrypted.ciphertext.fill(0)
                        }
                    }
                CallSignalingProtectionResult.Protected(container)
            } catch (exception: CallSignalProtectionAbort) {
                reject(
                    code = exception.code,
                    permanent = exception.permanent,
                )
            } catch (_: Exception) {
                reject("CALL_SIGNAL_ENCRYPTION_FAILED", permanent = false)
            } finally {
                // The encoded plaintext is zeroed on every exit after encoding, whether the result
                // is Protected or Rejected.
                inner.fill(0)
            }
        }

        private fun validateOutgoing(
            frame: CallSignalingFrame,
            recipient: RecipientDeviceKeyBundle,
        ): CallSignalingProtectionResult.Rejected? {
            if (frame.sender != localAddress) {
                return reject("CALL_SIGNAL_SENDER_MISMATCH", permanent = true)
            }
            if (frame.recipient != recipient.address) {
                return reject("CALL_SIGNAL_RECIPIENT_MISMATCH", permanent = true)
            }
            // The bundle must describe the same device id as the address it was fetched for.
            if (recipient.bundle.deviceId != recipient.address.deviceId) {
                return reject("CALL_SIGNAL_BUNDLE_DEVICE_MISMATCH", permanent = true)
            }
            if (recipient.bundle.identityKey.isEmpty()) {
                return reject("CALL_SIGNAL_IDENTITY_KEY_MISSING", permanent = true)
            }
            val now =
                try {
                    nowEpochMillis()
                } catch (_: Exception) {
                    return reject("INVALID_CALL_CLOCK", permanent = false)
                }
            if (now <= 0L) return reject("INVALID_CALL_CLOCK", permanent = false)
            // With now = 1_000_000, an expiry of 1_000_000 is already expired, an issue time of
            // 1_030_000 passes the skew check and 1_030_001 is rejected as issued in the future.
            if (frame.expiresAtEpochMillis <= now) {
                return reject("CALL_SIGNAL_ALREADY_EXPIRED", permanent = true)
            }
            if (frame.issuedAtEpochMillis > now + MAX_OUTGOING_CLOCK_SKEW_MILLIS) {
                return reject("CALL_SIGNAL_ISSUED_IN_FUTURE", permanent = true)
            }
            return null
        }

        // With an existing session, the stored identity must equal the bundle key, and a missing
        // identity aborts permanently. Without one, a session is established from the bundle:
        // Ready continues, IdentityChanged aborts permanently and Rejected aborts non-permanently.
        private fun ensureSession(recipient: RecipientDeviceKeyBundle) {
            val address = recipient.address.toSignalAddress()
            val exists =
                store.containsSession(address)
            if (exists) {
                val stored =
                    store.getIdentity(address)
                        ?: throw CallSignalProtectionAbort(
                            code = "CALL_SIGNAL_SESSION_IDENTITY_INCOMPLETE",
                            permanent = true,
                        )
                // Compares the serialized stored identity byte for byte with the bundle's identity
                // key; any difference is a permanent identity change.
                if (!stored.serialize().contentEquals(recipient.bundle.identityKey)) {
                    throw CallSignalProtectionAbort(
                        code = "RECIPIENT_IDENTITY_CHANGED",
                        permanent = true,
                    )
                }
                return
            }
            // Used only when no session exists yet for this address.
            val established = protocol.establishSession(recipient.address, recipient.bundle)
            when (established) {
                SessionEstablishmentResult.Ready -> Unit
                SessionEstablishmentResult.IdentityChanged ->
                    throw CallSignalProtectionAbort(
                        code = "RECIPIENT_IDENTITY_CHANGED",
                        permanent = true,
                    )
                is SessionEstablishmentResult.Rejected ->
                    throw CallSignalProtectionAbort(
                        code = "CALL_SIGNAL_SESSION_ESTABLISHMENT_REJECTED",
                        permanent = false,
                    )
            }
        }

        private fun reject(
            code: String,
            permanent: Boolean,
        ): CallSignalingProtectionResult.Rejected =
            CallSignalingProtectionResult.Rejected(
                code = code,
                permanent = permanent,
            )

        // The account id value becomes the libsignal address name, paired with the device id.
        private fun MessagingDeviceAddress.toSignalAddress(): SignalProtocolAddress =
            SignalProtocolAddress(accountId.value, deviceId)

        private companion object {
            /** How far an outgoing frame's issue time may lie ahead of the local clock. */
            const val MAX_OUTGOING_CLOCK_SKEW_MILLIS = 30_000L
        }
    }
