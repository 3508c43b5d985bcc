/*
 * Defines a sender that splits sending into two steps: first enqueue a message under a
 * caller-chosen id, then deliver the queued message by that id. The one-shot sendText and
 * sendEphemeralAttachment are built from those two steps. Reply and ephemeral enqueueing are
 * optional and refuse by default.
 */
package com.taltavex.core.messaging

import java.util.UUID

interface DurableOutgoingTextSender : OutgoingTextSender, EphemeralAttachmentSender {
    suspend fun enqueueText(
        messageId: String,
        conversationId: String,
        text: String,
    ): LocalChatMessage

    /**
     * The default throws, so an implementation without reply support fails instead of sending a
     * plain message.
     */
    suspend fun enqueueReplyText(
        messageId: String,
        conversationId: String,
        text: String,
        reference: ChatReplyReference,
    ): LocalChatMessage =
        throw IllegalStateException("REPLY_UNAVAILABLE")

    suspend fun enqueueEphemeralText(
        messageId: String,
        conversationId: String,
        text: String,
        selection: MessageRetentionSelection,
    ): LocalChatMessage =
        throw IllegalStateException("EPHEMERAL_UNAVAILABLE")

    suspend fun enqueueEphemeralAttachment(
        messageId: String,
        conversationId: String,
        attachment: SecureAttachment,
        selection: MessageRetentionSelection,
    ): LocalChatMessage =
        throw IllegalStateException("EPHEMERAL_UNAVAILABLE")

    suspend fun deliverQueued(messageId: String): OutgoingMessageResult

    override suspend fun sendText(conversationId: String, text: String): OutgoingMessageResult {
        // A fresh random id is made for each call, and delivery looks the message up by the id on
        // the returned record, so the enqueue must finish first.
        val pending = enqueueText(UUID.randomUUID().toString(), conversationId, text)
        return deliverQueued(pending.id)
    }

    override suspend fun sendEphemeralAttachment(
        conversationId: String,
        attachment: SecureAttachment,
        selection: MessageRetentionSelection,
    ): OutgoingMessageResult {
        return deliverQueued(
            enqueueEphemeralAttachment(
                messageId = UUID.randomUUID().toString(),
                conversationId = conversationId,
                attachment = attachment,
                selection = selection,
            ).id,
        )
    }
}
