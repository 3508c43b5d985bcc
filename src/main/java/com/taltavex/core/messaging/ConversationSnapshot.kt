package com.taltavex.core.messaging

/**
 * Conversation may be null; the other fields default to empty, false or null.
 */
data class ConversationSnapshot(
    val conversation: LocalConversation?,
    val messages: List<LocalChatMessage> = emptyList(),
    val hasMoreHistory: Boolean = false,
    val hasNewerHistory: Boolean = false,
    val isViewingOlderHistory: Boolean = false,
    val isLoadingHistory: Boolean = false,
    val historyError: String? = null,
)
