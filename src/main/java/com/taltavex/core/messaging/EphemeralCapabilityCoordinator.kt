/*
 * Coordinates ephemeral-message capability negotiation with a peer account's devices and handles
 * the control traffic that carries it. negotiateOrCommit fetches policy hints and compares them
 * with the resolver's admitted recipient snapshot. It then either reports why it cannot proceed,
 * queues probe controls and reports Pending, or runs the caller's commit with a ready permit
 * inside one shared outbox transaction. Incoming reserved plaintexts are turned into ACK replies
 * or recorded acknowledgements. drainControls expires and then delivers queued controls. Nearly
 * every step first checks that the captured backend session is still the stored one.
 */
package com.taltavex.core.messaging

import com.taltavex.core.database.RavenEncryptedDatabase
import com.taltavex.core.network.BackendSessionConfiguration
import com.taltavex.core.network.ContentPolicyApi
import com.taltavex.core.network.NetworkResult
import com.taltavex.core.network.SecureMessageDeliveryEngine
import com.taltavex.core.network.SqlCipherBackendSessionStore
import com.taltavex.core.protocol.CiphertextMessageExpiredException
import com.taltavex.core.protocol.CiphertextQueueDomain
import com.taltavex.core.protocol.EncryptedDeviceEnvelope
import com.taltavex.core.protocol.EphemeralCapabilityControl
import com.taltavex.core.protocol.EphemeralCapabilityControlCodec
import com.taltavex.core.protocol.EphemeralCapabilityControlKind
import com.taltavex.core.protocol.EphemeralCapabilityPolicyRequest
import com.taltavex.core.protocol.EphemeralCapabilityRecipient
import com.taltavex.core.protocol.EphemeralCapabilitySnapshot
import com.taltavex.core.protocol.EphemeralFanoutPermit
import com.taltavex.core.protocol.MessagingAccountId
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.RavenEphemeralProtocol
import com.taltavex.core.protocol.TransactionalE2eeOutbox
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class EphemeralCapabilityCoordinator(
    private val database: RavenEncryptedDatabase,
    private val capturedSession: BackendSessionConfiguration,
    private val ordinaryOutbox: TransactionalE2eeOutbox,
    private val controlOutbox: TransactionalE2eeOutbox,
    private val resolver: EphemeralRecipientSessionResolver,
    private val policyApi: ContentPolicyApi,
    private val controlDelivery: SecureMessageDeliveryEngine,
    private val onControlWorkAvailable: () -> Unit,
    private val nowEpochMillis: () -> Long = System::currentTimeMillis
) : EphemeralCapabilityActions {
    /**
     * The local device address; both outboxes and every control binding must use it as the local
     * side.
     */
    private val sender = MessagingDeviceAddress(
        MessagingAccountId(capturedSession.accountId),
        capturedSession.deviceId
    )
    /**
     * The capability store comes from the ordinary message outbox and reads the same injected
     * clock as the rest of the class.
     */
    private val store = ordinaryOutbox.capabilityStore(nowEpochMillis)
    /**
     * Serialises drainControls, so only one expiry-and-delivery pass over the control queue runs
     * at a time.
     */
    private val controlDrain = Mutex()

    init {
        // Construction fails with IllegalArgumentException unless both outboxes share this
        // database and this sender, sit in the expected queue domains, and the delivery engine and
        // policy API are bound to the control queue and the captured session.
        require(ordinaryOutbox.isBackedBy(database) && controlOutbox.isBackedBy(database))
        require(ordinaryOutbox.domain == CiphertextQueueDomain.MESSAGE &&
            controlOutbox.domain == CiphertextQueueDomain.CAPABILITY_CONTROL)
        require(ordinaryOutbox.localAddress == sender && controlOutbox.localAddress == sender)
        require(controlDelivery.isBoundToQueue(controlOutbox.queue()))
        require(policyApi.endpoint.baseUrl == capturedSession.endpoint.baseUrl &&
                policyApi.isBoundTo(capturedSession))
    }

    override suspend fun <T> negotiateOrCommit(
        messageId: String,
        peerAccountId: String,
        request: EphemeralCapabilityPolicyRequest,
        commit: (EphemeralFanoutPermit) -> T
    ): EphemeralCapabilityResult<T> {
        // Set only inside the prepare callback; the finally block then signals control work,
        // whatever result or exception follows.
        var queued = false
        return try {
            // A non-logical id fails require, and the general Exception branch turns that into
            // Retryable("EPHEMERAL_CAPABILITY_LOCAL_STATE").
            require(RavenEphemeralProtocol.isLogicalId(messageId))
            assertCurrent()
            when (val hints = policyApi.hints(peerAccountId)) {
                is NetworkResult.Failure ->
                    EphemeralCapabilityResult.Retryable(hints.code, hints.requestId)
                is NetworkResult.Success -> {
                    val snapshot = hints.value
                    val active = snapshot.activeDeviceIds.toList()
                    val capable = snapshot.capableDeviceIds.toList()
                    // Each device list must equal its own sorted, de-duplicated form. For example,
                    // [3,1] or [1,1] fails require and ends as the LOCAL_STATE Retryable.
                    require(snapshot.accountId == peerAccountId &&
                        active == active.toSortedSet().toList() &&
                        capable == capable.toSortedSet().toList())
                    assertCurrent()
                    resolver.withAdmittedRecipientSnapshot(peerAccountId) { admitted ->
                        assertCurrent()
                        val admittedActive = admitted.recipients.map { it.address.deviceId }
                        // The hints must describe the same directory revision and active device
                        // order as the admitted snapshot; otherwise the caller is told to retry.
                        if (snapshot.directoryRevision != admitted.directoryRevision ||
                            active != admittedActive) {
                            return@withAdmittedRecipientSnapshot EphemeralCapabilityResult.Retryable(
                                "EPHEMERAL_DEVICE_SNAPSHOT_CHANGED"
                            )
                        }
                        // Any difference is Unsupported with the count of active devices not in
                        // capable. Active [1,2,3] with capable [1,3] gives 1. Active [1,2] with
                        // capable [1,2,5] gives 0 but is still Unsupported.
                        if (capable != active) {
                            return@withAdmittedRecipientSnapshot EphemeralCapabilityResult.Unsupported(
                                active.count { it !in capable }
                            )
                        }
                        val protocolSnapshot = protocolSnapshot(admitted)
                        // Superseded-probe invalidation, new probe queueing and the permit commit
                        // share one transaction. validateCurrent runs first and is also passed to
                        // withReadyPermit, so identities are checked again right before commit.
                        ordinaryOutbox.inSharedTransaction {
                            validateCurrent(admitted, protocolSnapshot)
                            val preparation = store.prepare(
                                messageId,
                                protocolSnapshot,
                                request
                            ) { controls, superseded ->
                                for (obsolete in superseded) {
                                    controlOutbox.queue().invalidateMessage(obsolete.binding.probeId)
                                }
                                for (control in controls) {
                                    queueControl(
                                        control.binding.probeId,
                                        control,
                                        control.binding.recipient
                                    )
                                }
                                queued = true
                            }
                            // Pending reports how many controls the preparation holds and how many
                            // devices have acknowledged.
                            if (!preparation.allAcknowledged) {
                                return@inSharedTransaction EphemeralCapabilityResult.Pending(
                                    preparation.controls.size,
                                    preparation.acknowledgedDeviceCount
                                )
                            }
                            store.withReadyPermit(
                                messageId,
                                protocolSnapshot,
                                request,
                                { validateCurrent(admitted, protocolSnapshot) }
                            ) { permit ->
                                EphemeralCapabilityResult.Committed(commit(permit))
                            }
                        }
                    }
                }
            }
        } catch (error: CancellationException) {
            // Rethrown before the general Exception branch so coroutine cancellation propagates
            // instead of becoming a Retryable result.
            throw error
        } catch (error: CiphertextMessageExpiredException) {
            EphemeralCapabilityResult.Expired
        } catch (error: MessageRetentionException) {
            // These two retention codes count as expiry; any other retention code is retryable.
            if (error.code == "EPHEMERAL_CONTENT_UNAVAILABLE" ||
                error.code == "RETENTION_CLOCK_UNAVAILABLE") {
                EphemeralCapabilityResult.Expired
            } else {
                EphemeralCapabilityResult.Retryable(error.code)
            }
        } catch (error: RecipientSessionResolutionException) {
            // A permanent resolution failure is Unsupported with zero missing devices and the
            // error's code.
            if (error.permanent) {
                EphemeralCapabilityResult.Unsupported(0, error.code)
            } else {
                EphemeralCapabilityResult.Retryable(error.code)
            }
        } catch (error: Exception) {
            EphemeralCapabilityResult.Retryable("EPHEMERAL_CAPABILITY_LOCAL_STATE")
        } finally {
            if (queued) onCommitted()
        }
    }

    /**
     * Returns false for plaintext that is not a reserved control, leaving it to the caller. For
     * reserved plaintext, failed require, check or error calls throw out of this method into the
     * caller's transaction.
     */
    override fun processInCurrentTransaction(envelope: EncryptedDeviceEnvelope, plaintext: ByteArray): Boolean {
        val reserved = EphemeralCapabilityControlCodec.isReserved(plaintext)
        if (!reserved) return false
        // Only this protocol version addressed to this device is accepted.
        require(envelope.protocolVersion == "RAVEN_SIGNAL_PQXDH_V1" &&
                envelope.recipient == sender)
        assertCurrent()
        val control = EphemeralCapabilityControlCodec.decode(plaintext)
        // The sender's identity hash comes from the outbox's session state, not from the control,
        // so the binding can be compared against it.
        val actualSenderIdentity = controlOutbox.remoteSignalIdentitySha256(envelope.sender)
            ?: error("Authenticated control sender identity is unavailable")
        val localIdentity = controlOutbox.localSignalIdentitySha256()
        val binding = control.binding
        when (control.kind) {
            EphemeralCapabilityControlKind.PROBE -> {
                // A probe is answered only if its binding names this envelope's id, its real
                // sender, this device and both current identity hashes.
                require(binding.probeId == envelope.messageId &&
                    binding.sender == envelope.sender &&
                    binding.recipient == sender &&
                    binding.senderIdentitySha256 == actualSenderIdentity &&
                    binding.recipientIdentitySha256 == localIdentity)
                val now = nowEpochMillis()
                // Only acknowledge probes issued within five minutes of the local clock.
                val plausible = now > 0L && if (now >= binding.issuedAtEpochMillis) {
                    // Future-dated probes are also allowed within the same window. With now
                    // 1,000,000 and issuedAt 1,200,000, the gap is 200,000, so the probe is
                    // plausible.
                    now - binding.issuedAtEpochMillis <= 300_000L
                } else {
                    binding.issuedAtEpochMillis - now <= 300_000L
                }
                // The upper bound keeps now + 30,000 from overflowing Long. An implausible probe
                // is consumed without a reply.
                if (plausible && now <= Long.MAX_VALUE - 30_000L) {
                    queueControl(
                        UUID.randomUUID().toString(),
                        EphemeralCapabilityControl(
                            EphemeralCapabilityControlKind.ACK,
                            binding
                        ),
                        envelope.sender,
                        deliveryDeadlineEpochMillis = now + 30_000L
                    )
                }
            }
            // ACKs are checked and recorded by the store against both sides' addresses and
            // identity hashes.
            EphemeralCapabilityControlKind.ACK ->
                store.acknowledge(
                    control,
                    envelope.sender,
                    actualSenderIdentity,
                    sender,
                    localIdentity
                )
        }
        return true
    }

    /**
     * Exceptions from the callback are swallowed, so signalling never fails the caller.
     */
    override fun onCommitted() { runCatching { onControlWorkAvailable() } }

    override suspend fun drainControls() {
        controlDrain.withLock {
            assertCurrent()
            // Each queued control not yet terminally expired is passed to expireMessage with the
            // current time before delivery runs.
            controlOutbox.queue().messageIds()
                .filterNot(controlOutbox.queue()::terminallyExpired)
                .forEach { messageId ->
                    controlOutbox.queue().expireMessage(messageId, nowEpochMillis())
                }
            controlDelivery.drain(64)
        }
    }

    /**
     * Only the local device's own address is accepted.
     */
    override suspend fun resumeAuthorizationPaused(sender: MessagingDeviceAddress): Int {
        require(sender == this.sender)
        assertCurrent()
        // The timestamp is raised to at least 1, so a zero or negative clock still yields a
        // positive value.
        return controlOutbox.queue().resumeAuthorizationPaused(
            sender,
            nowEpochMillis().coerceAtLeast(1L)
        )
    }

    /**
     * Probes default to the binding's notAfter deadline; ACK replies pass their own 30-second
     * deadline.
     */
    private fun queueControl(
        messageId: String,
        control: EphemeralCapabilityControl,
        recipient: MessagingDeviceAddress,
        deliveryDeadlineEpochMillis: Long = control.binding.notAfterEpochMillis
    ) {
        require(controlOutbox.domain == CiphertextQueueDomain.CAPABILITY_CONTROL)
        // The deadline and the single planned recipient are recorded for the message id before its
        // ciphertext is queued.
        controlOutbox.setControlDeadline(messageId, deliveryDeadlineEpochMillis)
        controlOutbox.planRecipients(messageId, listOf(recipient))
        val plaintext = EphemeralCapabilityControlCodec.encode(control)
        try {
            controlOutbox.encryptAndQueue(messageId, recipient, plaintext)
        } finally {
            // The encoded control is zeroed even when encryption or queueing throws.
            plaintext.fill(0)
        }
    }

    private fun protocolSnapshot(admitted: AdmittedEphemeralRecipientSnapshot): EphemeralCapabilitySnapshot {
        check(admitted.isInAdmissionScope())
        // first() throws on an empty recipient list; otherwise the first recipient's account must
        // be the peer account.
        require(admitted.peerAccountId == admitted.recipients.first().address.accountId.value)
        return EphemeralCapabilitySnapshot(
            sender = sender,
            senderIdentitySha256 = ordinaryOutbox.localSignalIdentitySha256(),
            directoryRevision = admitted.directoryRevision,
            recipients = admitted.recipients.map {
                EphemeralCapabilityRecipient(it.address, it.signalIdentitySha256)
            }
        )
    }

    /**
     * Re-checks the session, admission scope, the local identity hash and each recipient's current
     * identity hash; any change throws IllegalStateException.
     */
    private fun validateCurrent(
        admitted: AdmittedEphemeralRecipientSnapshot,
        snapshot: EphemeralCapabilitySnapshot
    ) {
        assertCurrent()
        check(admitted.isInAdmissionScope())
        check(snapshot.senderIdentitySha256 == ordinaryOutbox.localSignalIdentitySha256())
        snapshot.recipients.forEach {
            check(ordinaryOutbox.remoteSignalIdentitySha256(it.address) == it.signalIdentitySha256)
        }
    }
    /**
     * Fails with IllegalStateException if the policy API has been rebound or the stored session no
     * longer matches the captured one.
     */
    private fun assertCurrent() {
        check(policyApi.endpoint.baseUrl == capturedSession.endpoint.baseUrl &&
            policyApi.isBoundTo(capturedSession))
        // The session is reloaded from the database on every call, and a null result fails the
        // check with "EPHEMERAL_SESSION_CHANGED".
        val current = SqlCipherBackendSessionStore(database).load()
        check(current?.sameSessionAs(capturedSession) == true) {
            "EPHEMERAL_SESSION_CHANGED"
        }
    }
}
