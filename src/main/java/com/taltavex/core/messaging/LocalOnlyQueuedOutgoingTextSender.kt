/*
 * Implements the durable outgoing sender without any network transport. The enqueue methods and
 * sendText first check that the conversation exists, has a peer, and that the peer may be
 * messaged. Only then do they store the message through the repository. deliverQueued reads the
 * stored message back and rejects missing content or permanent failures. It reports already
 * accepted statuses as accepted and otherwise marks the message FAILED_RETRYABLE, returning
 * RetryPending. Each conversation lookup scans the repository's current conversations snapshot.
 */
package com.taltavex.core.messaging

/**
 * Correctness-first fallback for builds without a live transport client.
 *
 * It never fabricates a server acknowledgement. Text is durably enqueued in local
 * chat storage and transitions to FAILED_RETRYABLE with a coded, user-safe reason.
 */
class LocalOnlyQueuedOutgoingTextSender(
    private val repository: LocalChatRepository,
    private val failureCode: String = "TRANSPORT_NOT_CONFIGURED",
    private val nowEpochMillis: () -> Long = { System.currentTimeMillis() },
    private val maySendToPeer: (String) -> Boolean = { true },
) : DurableOutgoingTextSender {

    override suspend fun enqueueText(
        messageId: String,
        conversationId: String,
        text: String,
    ): LocalChatMessage {
        // Throws IllegalArgumentException("UNKNOWN_CONVERSATION") or
        // IllegalStateException("PEER_BLOCKED") before anything is written, so a refused call
        // leaves storage unchanged.
        requireConversationAllowed(conversationId)
        return repository.enqueueOutgoingText(messageId, conversationId, text)
    }

    override suspend fun enqueueEphemeralText(
        messageId: String,
        conversationId: String,
        text: String,
        selection: MessageRetentionSelection,
    ): LocalChatMessage {
        requireConversationAllowed(conversationId)
        return repository.enqueueEphemeralText(messageId, conversationId, text, selection)
    }

    override suspend fun enqueueEphemeralAttachment(
        messageId: String,
        conversationId: String,
        attachment: SecureAttachment,
        selection: MessageRetentionSelection,
    ): LocalChatMessage {
        requireConversationAllowed(conversationId)
        return repository.enqueueEphemeralAttachment(
            messageId,
            conversationId,
            attachment,
            selection,
        )
    }

    override suspend fun deliverQueued(messageId: String): OutgoingMessageResult {
        val message = repository.message(messageId)
            ?: return OutgoingMessageResult.PermanentFailure(messageId, "UNKNOWN_MESSAGE")
        // An incoming message makes require throw IllegalArgumentException instead of returning a
        // failure result.
        require(message.direction == ChatMessageDirection.OUTGOING) {
            "Only outgoing messages can be delivered"
        }
        // A message enters this branch if it is EPHEMERAL or carries any retention policy. An
        // EPHEMERAL message whose retention is null fails permanently with EPHEMERAL_UNAVAILABLE.
        if (message.type == ChatMessageType.EPHEMERAL || message.retention != null) {
            val policy = message.retention
                ?: return OutgoingMessageResult.PermanentFailure(
                    messageId,
                    "EPHEMERAL_UNAVAILABLE",
                )
            if (
                policy.state == MessageRetentionState.EXPIRED ||
                policy.state == MessageRetentionState.CONSUMED
            ) {
                return OutgoingMessageResult.PermanentFailure(
                    messageId,
                    "EPHEMERAL_CONTENT_UNAVAILABLE",
                )
            }
        }
        // Messages already past acceptance are reported as accepted without any write, so calling
        // again never moves them back to FAILED_RETRYABLE.
        if (
            message.status == ChatMessageStatus.SERVER_ACCEPTED ||
            message.status == ChatMessageStatus.DELIVERED ||
            message.status == ChatMessageStatus.READ
        ) {
            return OutgoingMessageResult.ServerAccepted(messageId, 0)
        }
        if (message.status == ChatMessageStatus.FAILED_PERMANENT) {
            return OutgoingMessageResult.PermanentFailure(messageId, "DELIVERY_REJECTED")
        }

        // The peer is checked again at delivery time. Unlike the enqueue path, a refused peer here
        // does not throw; it only changes the reason returned in RetryPending to PEER_BLOCKED.
        val conversation = repository.conversations.value.firstOrNull {
            it.conversationId == message.conversationId
        } ?: return OutgoingMessageResult.PermanentFailure(messageId, "UNKNOWN_CONVERSATION")
        val peerAccountId = conversation.peerAccountId
            ?: return OutgoingMessageResult.PermanentFailure(messageId, "UNKNOWN_CONVERSATION")
        val reason = if (peerAllowed(peerAccountId)) failureCode else "PEER_BLOCKED"

        // A message already FAILED_RETRYABLE is not written again, so repeated delivery attempts
        // do not refresh its stored time.
        if (message.status != ChatMessageStatus.FAILED_RETRYABLE) {
            repository.updateOutgoingStatus(
                message.id,
                ChatMessageStatus.FAILED_RETRYABLE,
                nowEpochMillis(),
            )
        }
        return OutgoingMessageResult.RetryPending(message.id, reason)
    }

    override suspend fun sendText(
        conversationId: String,
        text: String,
    ): OutgoingMessageResult {
        requireConversationAllowed(conversationId)
        // This uses the two-argument enqueue overload, and its result is whatever deliverQueued
        // decides for the new id.
        val message = repository.enqueueOutgoingText(conversationId, text)
        return deliverQueued(message.id)
    }

    // Any Exception thrown by the predicate counts as refusal, so a failing check blocks sending.
    private fun peerAllowed(peerAccountId: String): Boolean =
        try {
            maySendToPeer(peerAccountId)
        } catch (e: Exception) {
            false
        }

    // Takes the first conversation whose id matches. A missing conversation and a null peer both
    // produce the same UNKNOWN_CONVERSATION error.
    private fun requireConversationAllowed(conversationId: String) {
        val conversation = repository.conversations.value.firstOrNull {
            it.conversationId == conversationId
        }
        val peerAccountId = conversation?.peerAccountId
            ?: throw IllegalArgumentException("UNKNOWN_CONVERSATION")
        if (!peerAllowed(peerAccountId)) {
            throw IllegalStateException("PEER_BLOCKED")
        }
    }
}
