/*
 * Retries sending one outgoing ephemeral chat message and reports the outcome as an
 * OutgoingMessageResult. The coordinator first reconciles retention state, then works out where
 * the message stands: unavailable, already accepted by the server, permanently failed, or still
 * needing work. For work still needed, it negotiates peer capabilities and builds a complete
 * ciphertext fanout in the outbox. It can also register a one-view grant with the policy API,
 * which releases held delivery. Finally it hands off to a caller-supplied delivery function.
 * Retention is reconciled again around each step so that an expired or consumed message is
 * reported as unavailable rather than sent.
 */
package com.taltavex.core.messaging

import com.taltavex.core.database.RavenEncryptedDatabase
import com.taltavex.core.network.BackendSessionConfiguration
import com.taltavex.core.network.ContentPolicyApi
import com.taltavex.core.network.NetworkResult
import com.taltavex.core.protocol.EphemeralCapabilityPolicyRequest
import com.taltavex.core.protocol.EphemeralMessageFrame
import com.taltavex.core.protocol.OutgoingCiphertextState
import com.taltavex.core.protocol.TransactionalE2eeOutbox
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The nowEpochMillis parameter supplies every status-update timestamp and can be replaced in
 * tests.
 */
class SecureEphemeralOutgoingCoordinator internal constructor(
    database: RavenEncryptedDatabase,
    capturedSession: BackendSessionConfiguration,
    private val repository: LocalChatRepository,
    private val outbox: TransactionalE2eeOutbox,
    private val capabilities: EphemeralCapabilityActions,
    private val policyApi: ContentPolicyApi,
    val retention: EphemeralMessageAccess,
    private val nowEpochMillis: () -> Long = System::currentTimeMillis
) {
    init {
        // Construction fails unless the policy API and the retention store are bound to the same
        // captured session. Retention must also be the SQLCipher implementation tied to this
        // database, repository and outbox.
        require(policyApi.isBoundTo(capturedSession)) { "EPHEMERAL_SESSION_MISMATCH" }
        require(retention is SqlCipherEphemeralMessageAccess && retention.isBoundTo(database, repository, outbox, capturedSession)) {
            "EPHEMERAL_PERSISTENCE_OWNER_MISMATCH"
        }
    }
    /**
     * Both this method and reconcile pass a fixed batch size of 100 to the retention store.
     */
    suspend fun pendingMessageIds(): List<String> = retention.pendingOutgoingMessageIds(100)
    suspend fun reconcile() { retention.reconcile(100) }
    /**
     * Runs on the IO dispatcher and handles one message id. The deliverPrepared callback is called
     * only after a ciphertext plan exists and delivery is no longer held.
     */
    suspend fun retryMessage(
        original: LocalChatMessage,
        peerAccountId: String,
        deliverPrepared: suspend (String) -> OutgoingMessageResult
    ): OutgoingMessageResult = withContext(Dispatchers.IO) {
        val messageId = original.id
        try {
            // Reconciling first means expiry is applied before the state checks below.
            retention.reconcile(100)
            val message = repository.message(messageId) ?: return@withContext unavailable(messageId)
            val metadata = message.retention ?: return@withContext unavailable(messageId)
            // Only outgoing EPHEMERAL messages whose retention is neither EXPIRED nor CONSUMED go
            // on; everything else is unavailable.
            if (message.type != ChatMessageType.EPHEMERAL || message.direction != ChatMessageDirection.OUTGOING ||
                metadata.state in setOf(MessageRetentionState.EXPIRED, MessageRetentionState.CONSUMED)) {
                return@withContext unavailable(messageId)
            }
            // For a message already accepted, finalization runs only when every planned recipient
            // has a SERVER_ACCEPTED ciphertext. For example, 2 recipients with only 1 ciphertext
            // skips finalize but still returns ServerAccepted with count 2.
            if (message.status in setOf(
                    ChatMessageStatus.SERVER_ACCEPTED,
                    ChatMessageStatus.DELIVERED,
                    ChatMessageStatus.READ
                )) {
                val recipients = outbox.plannedRecipients(messageId)
                val ciphertexts = outbox.ciphertextsForMessage(messageId)
                if (recipients.isNotEmpty() && ciphertexts.size == recipients.size &&
                    ciphertexts.all { it.state == OutgoingCiphertextState.SERVER_ACCEPTED }
                ) {
                    outbox.finalizeServerAccepted(messageId)
                }
                return@withContext OutgoingMessageResult.ServerAccepted(messageId, recipients.size)
            }
            if (message.status == ChatMessageStatus.FAILED_PERMANENT) {
                return@withContext OutgoingMessageResult.PermanentFailure(messageId, "DELIVERY_REJECTED")
            }

            // A missing retention selection means there is nothing to encrypt, so the result is
            // unavailable.
            val selected = retention.selectionForOutgoing(messageId) ?: return@withContext unavailable(messageId)
            val existingRecipients = outbox.plannedRecipients(messageId)
            val existingCiphertexts = outbox.ciphertextsForMessage(messageId)
            // The plan counts as exact only when it has at least one recipient and one ciphertext
            // per recipient.
            val hasExactPlan = existingRecipients.isNotEmpty() && existingCiphertexts.size == existingRecipients.size
            // A complete ciphertext plan already exists, so capability negotiation is skipped.
            if (!hasExactPlan) {
                // The status is set to ENCRYPTING before negotiation, so a pending outcome below
                // can later downgrade it to FAILED_RETRYABLE.
                repository.updateOutgoingStatus(messageId, ChatMessageStatus.ENCRYPTING, nowEpochMillis())
                // The commit callback runs with the permit. The retention store prepares the
                // fanout for the permit's device ids and supplies the policy, body kind and
                // serialized body. The outbox then builds one frame per recipient, and each frame
                // lists every device id in the permit.
                val negotiated = capabilities.negotiateOrCommit(
                    messageId = messageId,
                    peerAccountId = peerAccountId,
                    request = EphemeralCapabilityPolicyRequest(
                        ttlMillis = selected.ttlMillis,
                        oneView = selected.mode == MessageRetentionMode.ONE_VIEW_MEDIA
                    )
                ) { permit ->
                    retention.prepareCompleteFanout(
                        messageId = messageId,
                        recipientAccountId = peerAccountId,
                        fullDeviceIds = permit.recipients.map { it.deviceId }
                    ) { policy, kind, serializedBody ->
                        outbox.prepareCompleteFanout(
                            permit = permit,
                            policy = policy,
                            frameForRecipient = { recipient ->
                                EphemeralMessageFrame(
                                    messageId = messageId,
                                    sender = permit.sender,
                                    recipient = recipient,
                                    recipientDeviceIds = permit.recipients.map { it.deviceId },
                                    policy = policy,
                                    bodyKind = kind,
                                    body = serializedBody
                                )
                            }
                        ) {}
                    }
                }
                // Only Committed moves the message on to CIPHERTEXT_QUEUED. Every other result
                // returns a retry-pending outcome, and Expired uses a fixed code because it
                // carries none of its own.
                when (negotiated) {
                    is EphemeralCapabilityResult.Committed ->
                        repository.updateOutgoingStatus(messageId, ChatMessageStatus.CIPHERTEXT_QUEUED, nowEpochMillis())

                    is EphemeralCapabilityResult.Pending -> return@withContext pending(messageId, negotiated.code)
                    is EphemeralCapabilityResult.Unsupported -> return@withContext pending(messageId, negotiated.code)
                    EphemeralCapabilityResult.Expired ->
                        return@withContext pending(messageId, "CAPABILITY_NEGOTIATION_EXPIRED")

                    is EphemeralCapabilityResult.Retryable -> return@withContext pending(messageId, negotiated.code)
                }
            }

            // This block runs only when the retention store yields a grant, and use closes the
            // grant on every exit. A registration failure returns pending with the network code.
            retention.grantForRegistration(messageId)?.use { grant ->
                when (
                    val registration = policyApi.registerOneView(
                        reference = grant.reference,
                        recipientAccountId = grant.recipientAccountId,
                        expiresAtEpochMillis = grant.expiresAtEpochMillis
                    )
                ) {
                    is NetworkResult.Failure -> return@withContext pending(messageId, registration.code)
                    is NetworkResult.Success -> {
                        // The grant is marked registered inside the release callback, tying
                        // held-delivery release to recording the server's registration value.
                        outbox.releaseHeldDelivery(messageId) {
                            retention.markGrantRegistered(grant, registration.value)
                        }
                    }
                }
            }

            // Reconciling again after registration catches expiry that happened while the network
            // call was in progress.
            retention.reconcile(100)
            val releasable = repository.message(messageId)?.retention ?: return@withContext unavailable(messageId)
            if (releasable.state in setOf(MessageRetentionState.EXPIRED, MessageRetentionState.CONSUMED)) {
                return@withContext unavailable(messageId)
            }
            // Delivery may still be held, for example when no grant was issued, so sending waits.
            if (outbox.queue().deliveryHeld(messageId)) {
                return@withContext pending(messageId, "ONE_VIEW_REGISTRATION_PENDING")
            }
            // The delivery result is returned only if the message is still live after a further
            // reconcile; otherwise unavailable replaces it.
            val delivery = deliverPrepared(messageId)
            retention.reconcile(100)
            val finalState = repository.message(messageId)?.retention ?: return@withContext unavailable(messageId)
            if (finalState.state in setOf(MessageRetentionState.EXPIRED, MessageRetentionState.CONSUMED)) {
                return@withContext unavailable(messageId)
            }
            delivery
        } catch (e: CancellationException) {
            // Cancellation is rethrown unchanged so that it is never turned into a retry-pending
            // result.
            throw e
        } catch (e: MessageRetentionException) {
            // Retention errors become retry-pending outcomes carrying the exception's code.
            pending(messageId, e.code)
        }
    }

    /**
     * Gives unavailable if the message or its retention is gone, expired or consumed. Otherwise it
     * always returns RetryPending with the given code.
     */
    private suspend fun pending(messageId: String, code: String): OutgoingMessageResult {
        val current = repository.message(messageId)
        val retention = current?.retention
        if (current == null || retention == null ||
            retention.state in setOf(MessageRetentionState.EXPIRED, MessageRetentionState.CONSUMED)
        ) {
            return unavailable(messageId)
        }
        // A permanently failed or server-accepted status is never downgraded; any other status
        // becomes FAILED_RETRYABLE.
        if (current.status != ChatMessageStatus.FAILED_PERMANENT &&
            current.status !in setOf(
                ChatMessageStatus.SERVER_ACCEPTED,
                ChatMessageStatus.DELIVERED,
                ChatMessageStatus.READ
            )
        ) {
            repository.updateOutgoingStatus(messageId, ChatMessageStatus.FAILED_RETRYABLE, nowEpochMillis())
        }
        return OutgoingMessageResult.RetryPending(messageId, code)
    }

    /**
     * Every unavailable case shares this one failure code.
     */
    private fun unavailable(messageId: String): OutgoingMessageResult.PermanentFailure =
        OutgoingMessageResult.PermanentFailure(messageId, "EPHEMERAL_CONTENT_UNAVAILABLE")
}
