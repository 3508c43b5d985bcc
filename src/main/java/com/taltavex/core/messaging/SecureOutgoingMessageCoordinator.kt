/*
 * Moves outgoing chat messages from local repository state through per-device encryption in the
 * outbox to server delivery, persisting a ChatMessageStatus at each step. Public send, recovery,
 * retry and resume methods take one shared Mutex and then call private unlocked helpers; the
 * enqueue methods only store messages and do not take the lock. retryMessageUnlocked sends
 * ephemeral or retention-bearing messages to the ephemeral coordinator and routes the rest to
 * prepareAndDeliver, which plans recipients and encrypts per device before calling
 * deliverPrepared. deliverPrepared drains each ciphertext's queue entry and turns the
 * per-ciphertext outcomes into a message status and an OutgoingMessageResult. The peer predicate
 * is rechecked at several steps, and a refused peer leaves a message FAILED_RETRYABLE with code
 * PEER_BLOCKED rather than failing it permanently.
 */
package com.taltavex.core.messaging

import com.taltavex.core.network.DeliveryAttemptResult
import com.taltavex.core.network.SecureMessageDeliveryEngine
import com.taltavex.core.protocol.FanoutPlanChangedException
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.OutgoingCiphertextState
import com.taltavex.core.protocol.TransactionalE2eeOutbox
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Coordinates outgoing messages from local plaintext state to encrypted per-device fan-out and delivery.
 */
class SecureOutgoingMessageCoordinator(
    private val repository: LocalChatRepository,
    private val sessionResolver: RecipientE2eeSessionResolver,
    private val outbox: TransactionalE2eeOutbox,
    private val deliveryEngine: SecureMessageDeliveryEngine,
    private val nowEpochMillis: () -> Long = { System.currentTimeMillis() },
    private val ephemeral: SecureEphemeralOutgoingCoordinator? = null,
    private val maySendToPeer: (String) -> Boolean = { true },
) {
    // Serializes send, recovery, retry and resume work; a kotlinx Mutex is not reentrant, so code
    // already holding it must call the private helpers and never the public locked methods.
    private val operationMutex = Mutex()

    // Stores a text message under a caller-chosen id without sending it; an unknown conversation
    // or reserved-prefix text throws IllegalArgumentException, and a refused peer throws
    // IllegalStateException.
    suspend fun enqueueText(messageId: String, conversationId: String, text: String): LocalChatMessage {
        requireConversationAllowed(conversationId)
        // Trimming first means leading whitespace cannot hide the prefix: "
        // RAVEN_EPHEMERAL_CONTROL_V1:x" is still rejected.
        require(!text.trim().startsWith("RAVEN_EPHEMERAL_CONTROL_V1:")) { "RESERVED_CONTENT_PREFIX" }
        return repository.enqueueOutgoingText(messageId, conversationId, text)
    }

    suspend fun enqueueEphemeralText(
        messageId: String,
        conversationId: String,
        text: String,
        selection: MessageRetentionSelection,
    ): LocalChatMessage {
        requireConversationAllowed(conversationId)
        // Throws IllegalStateException before anything is stored when no ephemeral coordinator was
        // supplied.
        checkNotNull(ephemeral) { "EPHEMERAL_UNAVAILABLE" }
        // Only TTL retention is accepted for ephemeral text; any other mode throws
        // IllegalArgumentException.
        require(selection.mode == MessageRetentionMode.TTL)
        return repository.enqueueEphemeralText(messageId, conversationId, text, selection)
    }

    suspend fun enqueueEphemeralAttachment(
        messageId: String,
        conversationId: String,
        attachment: SecureAttachment,
        selection: MessageRetentionSelection,
    ): LocalChatMessage {
        requireConversationAllowed(conversationId)
        checkNotNull(ephemeral) { "EPHEMERAL_UNAVAILABLE" }
        return repository.enqueueEphemeralAttachment(messageId, conversationId, attachment, selection)
    }

    // Storing and the first send attempt happen in one lock hold, so the returned result reflects
    // that attempt.
    suspend fun sendText(conversationId: String, text: String): OutgoingMessageResult {
        return operationMutex.withLock {
        requireConversationAllowed(conversationId)
        require(!text.trim().startsWith("RAVEN_EPHEMERAL_CONTROL_V1:")) { "RESERVED_CONTENT_PREFIX" }
        // The repository assigns the id here; the retry path reloads the stored record by that id.
        val message = repository.enqueueOutgoingText(conversationId, text)
        retryMessageUnlocked(message.id)
        }
    }

    /**
     * Recovers durable state that was active when an app process stopped between persistence
     * transitions.
     */
    suspend fun recoverPreparedMessages() {
        operationMutex.withLock {
        // Ephemeral state is reconciled first, ahead of queue recovery and the status pass below.
        ephemeral?.reconcile()
        outbox.queue().recoverInterrupted(nowEpochMillis())
        // Candidates are the messages the repository reports as interrupted plus every message
        // still holding queue entries; distinct processes a message in both lists once.
        repository.interruptedOutgoingMessageIds()
            .plus(outbox.queue().messageIds())
            .distinct()
            .forEach { messageId ->
            val message = repository.message(messageId) ?: return@forEach
            val outbound = outbox.ciphertextsForMessage(messageId)
            when (message.status) {
                // An accepted message is finalized in the outbox only when every planned recipient
                // has a ciphertext and all are SERVER_ACCEPTED; for example, 3 planned with 2
                // ciphertexts is left untouched.
                ChatMessageStatus.SERVER_ACCEPTED,
                ChatMessageStatus.DELIVERED,
                ChatMessageStatus.READ,
                -> if (
                    outbound.size == outbox.plannedRecipients(messageId).size &&
                    outbound.all { it.state == OutgoingCiphertextState.SERVER_ACCEPTED }
                ) {
                    outbox.finalizeServerAccepted(messageId)
                }
                // A message caught mid-pipeline is demoted to FAILED_RETRYABLE so a later retry
                // re-evaluates it; failed and other statuses stay as they are.
                ChatMessageStatus.LOCAL_QUEUED,
                ChatMessageStatus.ENCRYPTING,
                ChatMessageStatus.CIPHERTEXT_QUEUED,
                ChatMessageStatus.SENDING,
                -> repository.updateOutgoingStatus(messageId, ChatMessageStatus.FAILED_RETRYABLE, nowEpochMillis())
                else -> Unit
            }
        }
        }
    }

    /** Re-drives only encrypted fan-out work that is durable and currently due/eligible. */
    suspend fun retryPendingPrepared() {
        operationMutex.withLock {
        ephemeral?.reconcile()
        // Ephemeral ids are snapshotted after reconcile and handled by the second loop.
        val ephemeralPending = ephemeral?.pendingMessageIds()?.toSet().orEmpty()
        // Messages with at least one due entry among at most 500 ready entries; a message whose
        // due entries lie beyond that cap is not counted as due in this pass.
        val ready = outbox.queue().ready(nowEpochMillis(), 500)
            .map { it.envelope.messageId }
            .toHashSet()
        // At most 5 regular messages are retried per call; skipped or blocked messages do not
        // count toward the cap.
        var attempted = 0
        for (messageId in outbox.queue().messageIds()) {
            val message = repository.message(messageId) ?: continue
            // Permanently failed messages are never re-driven, and ephemeral or retention-bearing
            // ones are left to the second loop.
            if (
                message.status != ChatMessageStatus.FAILED_PERMANENT &&
                message.type != ChatMessageType.EPHEMERAL && message.retention == null
            ) {
                val conversation = repository.conversations.value
                    .firstOrNull { it.conversationId == message.conversationId }
                val peer = conversation?.peerAccountId
                // A refused peer only marks the message pending through blockedPending, unless it
                // is already accepted.
                if (peer != null && !peerAllowed(peer) && message.status !in ACCEPTED_STATUSES) {
                    blockedPending(messageId)
                    continue
                }
                val outbound = outbox.ciphertextsForMessage(messageId)
                // Only a complete fan-out is re-driven, and only when some entry is due or every
                // ciphertext is already accepted; the latter lets deliverPrepared bring a lagging
                // message status up to SERVER_ACCEPTED and finalize it.
                val complete = outbound.size == outbox.plannedRecipients(messageId).size
                if (
                    complete &&
                    (
                        messageId in ready ||
                            outbound.all { it.state == OutgoingCiphertextState.SERVER_ACCEPTED }
                    )
                ) {
                    retryMessageUnlocked(messageId)
                    if (++attempted == 5) break
                }
            }
        }
        // Ephemeral retries are capped separately at 2 per call.
        var ephemeralAttempted = 0
        for (ephemeralMessageId in ephemeralPending) {
            val msg = repository.message(ephemeralMessageId) ?: continue
            val conv = repository.conversations.value
                .firstOrNull { convO -> convO.conversationId == msg.conversationId }
            val ephPeer = conv?.peerAccountId
            // Applies the same peer gate as the regular loop before handing the message to the
            // retry path.
            if (ephPeer != null && !peerAllowed(ephPeer) && msg.status !in ACCEPTED_STATUSES) { blockedPending(ephemeralMessageId); continue }
            retryMessageUnlocked(ephemeralMessageId)
            if (++ephemeralAttempted == 2) break
        }
        }
    }

    /**
     * Resumes authorization-paused queue entries for [sender], restricted to outgoing messages
     * that are neither accepted by the server nor permanently failed.
     */
    suspend fun resumeAuthorizationPaused(sender: MessagingDeviceAddress): Int {
        return operationMutex.withLock {
        // Queue and repository access runs on the IO dispatcher while the lock is held.
        withContext(Dispatchers.IO) {
            // Eligible ids must be known, outgoing, not permanently failed and not in an accepted
            // status; the queue receives this set to restrict what it resumes.
            val resumable = outbox.queue().messageIds().filterTo(hashSetOf()) { messageId ->
                val message = repository.message(messageId)
                message != null &&
                    message.direction == ChatMessageDirection.OUTGOING &&
                    message.status != ChatMessageStatus.FAILED_PERMANENT &&
                    message.status !in setOf(
                        ChatMessageStatus.SERVER_ACCEPTED,
                        ChatMessageStatus.DELIVERED,
                        ChatMessageStatus.READ,
                    )
            }
            // The clock value is clamped to at least 1, so a clock returning 0 or a negative value
            // still passes a positive time.
            outbox.queue().resumeAuthorizationPaused(sender, nowEpochMillis().coerceAtLeast(1L), resumable)
        }
        }
    }

    // Locked public entry to the full retry decision.
    suspend fun retryMessage(messageId: String): OutgoingMessageResult {
        return operationMutex.withLock {
        retryMessageUnlocked(messageId)
        }
    }

    // Must run with the lock held. An unknown id returns UNKNOWN_MESSAGE without touching state,
    // and an incoming message throws IllegalArgumentException.
    private suspend fun retryMessageUnlocked(messageId: String): OutgoingMessageResult {
        val message = repository.message(messageId) ?: return OutgoingMessageResult.PermanentFailure(messageId, "UNKNOWN_MESSAGE")
        require(message.direction == ChatMessageDirection.OUTGOING) { "Only outgoing messages can be retried" }
        val conversation = repository.conversations.value.firstOrNull { it.conversationId == message.conversationId }
        // The peer gate applies to any message that is neither accepted nor permanently failed; a
        // missing conversation skips it and is handled on each branch below.
        if (message.status !in ACCEPTED_STATUSES &&
            message.status != ChatMessageStatus.FAILED_PERMANENT &&
            conversation != null && !peerAllowed(conversation.peerAccountId)
        ) return blockedPending(messageId)
        // Ephemeral handling covers messages typed EPHEMERAL and any message that carries a
        // retention selection.
        if (message.type == ChatMessageType.EPHEMERAL || message.retention != null) {
            val conv = conversation
                ?: return OutgoingMessageResult.PermanentFailure(messageId, "UNKNOWN_CONVERSATION")
            // A changed recipient key leaves an ephemeral message retryable, whereas the regular
            // path below fails it permanently.
            if (conv.verificationState == ChatVerificationState.KEY_CHANGED) {
                return OutgoingMessageResult.RetryPending(messageId, "RECIPIENT_VERIFICATION_REQUIRED")
            }
            val engine = ephemeral ?: return OutgoingMessageResult.PermanentFailure(messageId, "EPHEMERAL_UNAVAILABLE")
            // The lock held here is a kotlinx Mutex, which is not reentrant, so the callback
            // delivers through deliverPrepared; passing retryMessage would wait on this same
            // lock.
            val lockedRetry: suspend (String) -> OutgoingMessageResult = DeliverPreparedReference(this)
            // The ephemeral coordinator gets the message, the peer account and a callback for
            // delivering prepared ciphertexts.
            return engine.retryMessage(message, conv.peerAccountId, lockedRetry)
        }
        // Already accepted messages are reported with the planned recipient count and are not sent
        // again.
        if (message.status in setOf(
                ChatMessageStatus.SERVER_ACCEPTED,
                ChatMessageStatus.DELIVERED,
                ChatMessageStatus.READ,
            )
        ) return OutgoingMessageResult.ServerAccepted(messageId, outbox.plannedRecipients(messageId).size)
        if (message.status == ChatMessageStatus.FAILED_PERMANENT) {
            return OutgoingMessageResult.PermanentFailure(messageId, "DELIVERY_REJECTED")
        }
        val conversationForPolicy = conversation
            ?: return OutgoingMessageResult.PermanentFailure(messageId, "UNKNOWN_CONVERSATION")
        // For a regular message a changed recipient key is final, and FAILED_PERMANENT is
        // persisted.
        if (conversationForPolicy.verificationState == ChatVerificationState.KEY_CHANGED) {
            repository.updateOutgoingStatus(messageId, ChatMessageStatus.FAILED_PERMANENT, nowEpochMillis())
            return OutgoingMessageResult.PermanentFailure(messageId, "RECIPIENT_VERIFICATION_REQUIRED")
        }
        // A fully prepared fan-out is delivered as it is instead of being encrypted again.
        val alreadyPlanned = outbox.plannedRecipients(messageId)
        val existingCiphertext = outbox.ciphertextsForMessage(messageId)
        // With 2 planned and 2 ciphertexts the prepared fan-out is delivered; 2 planned with 1
        // ciphertext, or an empty plan, is prepared again.
        if (alreadyPlanned.isNotEmpty() && existingCiphertext.size == alreadyPlanned.size) {
            return deliverPrepared(messageId)
        }

        return prepareAndDeliver(message, conversationForPolicy.peerAccountId)
    }

    private suspend fun prepareAndDeliver(
        message: LocalChatMessage,
        peerAccountId: String,
    ): OutgoingMessageResult {
        // An early refusal returns before any status changes or session work.
        if (!peerAllowed(peerAccountId)) return blockedPending(message.id)
        // Text starting with the ephemeral control prefix is rejected instead of being encrypted.
        if (message.text.trim().startsWith("RAVEN_EPHEMERAL_CONTROL_V1:")) {
            repository.updateOutgoingStatus(message.id, ChatMessageStatus.FAILED_PERMANENT, nowEpochMillis())
            return OutgoingMessageResult.PermanentFailure(message.id, "RESERVED_CONTENT_PREFIX")
        }
        // ENCRYPTING is persisted before session resolution, and recovery demotes it to
        // FAILED_RETRYABLE if the message is revisited after a stop.
        repository.updateOutgoingStatus(message.id, ChatMessageStatus.ENCRYPTING, nowEpochMillis())
        // Set once planning starts, so a generic exception is coded E2EE_PREPARATION_FAILED rather
        // than SESSION_RESOLUTION_FAILED.
        var touchedCiphertext = false
        val failure = try {
            // The callback returns null on success or a failure code string, which becomes
            // failure.
            sessionResolver.withReadyDevices(peerAccountId) { targets ->
                when {
                    // The peer is checked again once devices are resolved.
                    !peerAllowed(peerAccountId) -> "PEER_BLOCKED"
                    targets.isEmpty() -> "NO_RECIPIENT_DEVICES"
                    // Every target device must belong to the peer account; one foreign device
                    // aborts before anything is planned.
                    targets.any { it.accountId.value != peerAccountId } -> "RECIPIENT_DEVICE_MISMATCH"
                    else -> {
                        touchedCiphertext = true
                        // Encryption iterates the plan the outbox returns rather than the raw
                        // targets.
                        val planned = outbox.planRecipients(message.id, targets)
                        val plaintext = message.text.encodeToByteArray()
                        try {
                            planned.forEach { target ->
                                outbox.encryptAndQueue(message.id, target, plaintext)
                            }
                        } finally {
                            // The byte copy of the plaintext is zeroed even if encryption throws;
                            // message.text itself is unchanged.
                            java.util.Arrays.fill(plaintext, 0)
                        }
                        null
                    }
                }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it is not recorded as a send failure.
            throw error
        } catch (error: Exception) {
            // Resolution exceptions carry their own code, a changed fan-out plan gets a fixed
            // code, and anything else depends on whether encryption had begun.
            val code = when (error) {
                is RecipientSessionResolutionException -> error.code
                is FanoutPlanChangedException -> "FANOUT_PLAN_CHANGED"
                else -> if (touchedCiphertext) "E2EE_PREPARATION_FAILED" else "SESSION_RESOLUTION_FAILED"
            }
            // Resolution exceptions decide permanence through their permanent flag, a changed plan
            // is always permanent, and other errors stay retryable.
            val status = when (error) {
                is RecipientSessionResolutionException ->
                    if (error.permanent) ChatMessageStatus.FAILED_PERMANENT else ChatMessageStatus.FAILED_RETRYABLE
                is FanoutPlanChangedException -> ChatMessageStatus.FAILED_PERMANENT
                else -> ChatMessageStatus.FAILED_RETRYABLE
            }
            repository.updateOutgoingStatus(message.id, status, nowEpochMillis())
            return if (status == ChatMessageStatus.FAILED_PERMANENT) {
                OutgoingMessageResult.PermanentFailure(message.id, code)
            } else {
                OutgoingMessageResult.RetryPending(message.id, code)
            }
        }
        // Callback codes other than PEER_BLOCKED, such as NO_RECIPIENT_DEVICES or
        // RECIPIENT_DEVICE_MISMATCH, are persisted as FAILED_PERMANENT.
        failure?.let { code ->
            if (code == "PEER_BLOCKED") return blockedPending(message.id)
            val status = ChatMessageStatus.FAILED_PERMANENT
            repository.updateOutgoingStatus(message.id, status, nowEpochMillis())
            return OutgoingMessageResult.PermanentFailure(message.id, code)
        }
        // CIPHERTEXT_QUEUED marks a fully encrypted fan-out before the first delivery attempt.
        repository.updateOutgoingStatus(message.id, ChatMessageStatus.CIPHERTEXT_QUEUED, nowEpochMillis())
        return deliverPrepared(message.id)
    }

    // Locked entry that delivers existing ciphertexts only and never encrypts.
    suspend fun retryPrepared(messageId: String): OutgoingMessageResult {
        return operationMutex.withLock {
        deliverPrepared(messageId)
        }
    }

    // Runs with the lock held, from the retry paths and through DeliverPreparedReference from the
    // ephemeral coordinator.
    private suspend fun deliverPrepared(messageId: String): OutgoingMessageResult {
        val message = repository.message(messageId)
            ?: return OutgoingMessageResult.PermanentFailure(messageId, "UNKNOWN_MESSAGE")
        require(message.direction == ChatMessageDirection.OUTGOING) { "Only outgoing messages can be retried" }
        if (message.status in ACCEPTED_STATUSES) {
            return OutgoingMessageResult.ServerAccepted(messageId, outbox.plannedRecipients(messageId).size)
        }
        val conversation = repository.conversations.value
            .firstOrNull { it.conversationId == message.conversationId }
            ?: return OutgoingMessageResult.PermanentFailure(messageId, "UNKNOWN_CONVERSATION")
        if (!peerAllowed(conversation.peerAccountId)) return blockedPending(messageId)
        val planned = outbox.plannedRecipients(messageId)
        val encrypted = outbox.ciphertextsForMessage(messageId)
        // An incomplete fan-out returns RetryPending without changing status; for example, 3
        // planned with 2 ciphertexts.
        if (planned.isEmpty() || encrypted.size != planned.size) {
            return OutgoingMessageResult.RetryPending(messageId, "CIPHERTEXT_FANOUT_INCOMPLETE")
        }

        repository.updateOutgoingStatus(messageId, ChatMessageStatus.SENDING, nowEpochMillis())
        // Collecting queue ids into a set drains each entry once.
        val targetQueueIds = encrypted.mapTo(hashSetOf()) { it.queueId }
        // Each queue id is drained separately with the peer rechecked before it; a refusal returns
        // from deliverPrepared through the inline lambdas, after earlier ids may already have been
        // drained.
        val attempts = buildList {
            targetQueueIds.forEach { queueId ->
                if (!peerAllowed(conversation.peerAccountId)) return blockedPending(messageId)
                addAll(deliveryEngine.drainQueueIds(listOf(queueId)).attempts)
            }
        }.filter { it.queueId in targetQueueIds }
        // Outcomes are read back from the outbox after draining, not taken from the attempt
        // results alone.
        val after = outbox.ciphertextsForMessage(messageId)
        return when {
            // One permanently failed ciphertext or attempt fails the whole message, and this
            // branch is checked before success.
            after.any { it.state == OutgoingCiphertextState.FAILED_PERMANENT } ||
                attempts.any { it is DeliveryAttemptResult.PermanentFailure } -> {
                repository.updateOutgoingStatus(messageId, ChatMessageStatus.FAILED_PERMANENT, nowEpochMillis())
                OutgoingMessageResult.PermanentFailure(messageId, "DELIVERY_REJECTED")
            }

            // Success needs every planned recipient accepted; 3 planned with 2 accepted and 1
            // rescheduled falls through to the retryable branch.
            after.size == planned.size &&
                after.all { it.state == OutgoingCiphertextState.SERVER_ACCEPTED } -> {
                repository.updateOutgoingStatus(messageId, ChatMessageStatus.SERVER_ACCEPTED, nowEpochMillis())
                outbox.finalizeServerAccepted(messageId)
                OutgoingMessageResult.ServerAccepted(messageId, planned.size)
            }

            else -> {
                repository.updateOutgoingStatus(messageId, ChatMessageStatus.FAILED_RETRYABLE, nowEpochMillis())
                // AUTH_REQUIRED is reported if the engine needs authorization, any entry or its
                // sender is paused, or any attempt was rescheduled with that code; otherwise the
                // code is DELIVERY_RETRY_PENDING.
                val authPaused = deliveryEngine.isAuthorizationRequired() ||
                    after.any {
                        outbox.queue().isAuthorizationPaused(it.queueId) ||
                            outbox.queue().authorizationPaused(it.envelope.sender)
                    } ||
                    attempts.any { it is DeliveryAttemptResult.RetryScheduled && it.code == "AUTH_REQUIRED" }
                OutgoingMessageResult.RetryPending(messageId, if (authPaused) "AUTH_REQUIRED" else "DELIVERY_RETRY_PENDING")
            }
        }
    }

    // Any Exception thrown by the predicate counts as a refusal.
    private fun peerAllowed(peerAccountId: String): Boolean = try {
        maySendToPeer(peerAccountId)
    } catch (e: Exception) {
        false
    }

    // Used by the enqueue and send entry points: an unknown conversation throws
    // IllegalArgumentException, and a refused peer throws IllegalStateException.
    private fun requireConversationAllowed(conversationId: String) {
        val conversation = repository.conversations.value
            .firstOrNull { it.conversationId == conversationId }
            ?: throw IllegalArgumentException("UNKNOWN_CONVERSATION")
        check(peerAllowed(conversation.peerAccountId)) { "PEER_BLOCKED" }
    }

    // Accepted and permanently failed messages keep their result; for any other status
    // FAILED_RETRYABLE is written only if not already set, and PEER_BLOCKED is reported.
    private suspend fun blockedPending(messageId: String): OutgoingMessageResult {
        val current = repository.message(messageId)
            ?: return OutgoingMessageResult.PermanentFailure(messageId, "UNKNOWN_MESSAGE")
        if (current.status in ACCEPTED_STATUSES) {
            return OutgoingMessageResult.ServerAccepted(messageId, outbox.plannedRecipients(messageId).size)
        }
        if (current.status == ChatMessageStatus.FAILED_PERMANENT) {
            return OutgoingMessageResult.PermanentFailure(messageId, "DELIVERY_REJECTED")
        }
        if (current.status != ChatMessageStatus.FAILED_RETRYABLE) {
            repository.updateOutgoingStatus(messageId, ChatMessageStatus.FAILED_RETRYABLE, nowEpochMillis())
        }
        return OutgoingMessageResult.RetryPending(messageId, "PEER_BLOCKED")
    }

    private companion object {
        /**
         * Statuses treated as already taken by the server, which are never re-sent or demoted.
         */
        val ACCEPTED_STATUSES = setOf(ChatMessageStatus.SERVER_ACCEPTED, ChatMessageStatus.DELIVERED, ChatMessageStatus.READ)
    }

    // Wraps the private deliverPrepared as a suspend function object so it can be handed to the
    // ephemeral coordinator.
    private class DeliverPreparedReference(
        private val receiver: SecureOutgoingMessageCoordinator,
    ) : suspend (String) -> OutgoingMessageResult {
        override suspend fun invoke(messageId: String): OutgoingMessageResult =
            receiver.deliverPrepared(messageId)
    }
}
