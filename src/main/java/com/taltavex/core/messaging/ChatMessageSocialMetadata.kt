/*
 * Optional reply preview and reaction summaries attached to a chat message.
 */
package com.taltavex.core.messaging

data class ChatMessageSocialMetadata(
    val reply: ChatReplyPreview? = null,
    val reactions: List<ChatReactionSummary> = emptyList()
)
