/*
 * Adapts the DurableOutgoingTextSender contract onto SecureOutgoingMessageCoordinator. Each
 * override forwards its arguments unchanged to one coordinator call and returns that call's result
 * as is. The class keeps no state beyond the coordinator it is given.
 */
package com.taltavex.core.messaging

class SecureCoordinatorOutgoingTextSender(
    private val coordinator: SecureOutgoingMessageCoordinator,
) : DurableOutgoingTextSender {

    override suspend fun enqueueText(
        messageId: String,
        conversationId: String,
        text: String,
    ): LocalChatMessage {
        return coordinator.enqueueText(
            messageId = messageId,
            conversationId = conversationId,
            text = text,
        )
    }

    /**
     * The ephemeral variants differ only in passing the caller's MessageRetentionSelection through
     * untouched.
     */
    override suspend fun enqueueEphemeralText(
        messageId: String,
        conversationId: String,
        text: String,
        selection: MessageRetentionSelection,
    ): LocalChatMessage {
        return coordinator.enqueueEphemeralText(
            messageId = messageId,
            conversationId = conversationId,
            text = text,
            selection = selection,
        )
    }

    override suspend fun enqueueEphemeralAttachment(
        messageId: String,
        conversationId: String,
        attachment: SecureAttachment,
        selection: MessageRetentionSelection,
    ): LocalChatMessage {
        return coordinator.enqueueEphemeralAttachment(
            messageId = messageId,
            conversationId = conversationId,
            attachment = attachment,
            selection = selection,
        )
    }

    /**
     * Delivering a queued message goes through the coordinator's retryMessage, looked up by the
     * same message id the enqueue methods accept.
     */
    override suspend fun deliverQueued(messageId: String): OutgoingMessageResult {
        return coordinator.retryMessage(messageId)
    }

    /**
     * Unlike the enqueue methods, no message id is passed in here.
     */
    override suspend fun sendText(
        conversationId: String,
        text: String,
    ): OutgoingMessageResult {
        return coordinator.sendText(
            conversationId = conversationId,
            text = text,
        )
    }
}
