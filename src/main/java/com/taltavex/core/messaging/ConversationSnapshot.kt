/*
 * Holds the loaded view state of one conversation: the conversation itself (which may be null),
 * its messages, flags for paging through older or newer history, and any load error.
 */
package com.taltavex.core.messaging

data class ConversationSnapshot(
    val conversation: LocalConversation?,
    val messages: List<LocalChatMessage> = emptyList(),
    val hasMoreHistory: Boolean = false,
    val hasNewerMessages: Boolean = false,
    val isBrowsingOlder: Boolean = false,
    val isLoadingOlder: Boolean = false,
    val loadError: String? = null,
)
