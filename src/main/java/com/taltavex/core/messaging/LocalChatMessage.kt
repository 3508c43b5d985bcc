/*
 * Immutable record of one chat message held locally: conversation, sender, direction, type, text,
 * status and timestamps. Delivery, read, retention and reply default to null, and reactions
 * default to empty.
 */
package com.taltavex.core.messaging

data class LocalChatMessage(
    val id: String,
    val conversationId: String,
    val senderAccountId: String,
    val senderDeviceId: Int?,
    val direction: ChatMessageDirection,
    val type: ChatMessageType,
    val text: String,
    val status: ChatMessageStatus,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
    val deliveredAtEpochMillis: Long? = null,
    val readAtEpochMillis: Long? = null,
    val retention: MessageRetentionMetadata? = null,
    val reply: ChatReplyPreview? = null,
    val reactions: List<ChatReactionSummary> = emptyList()
)
