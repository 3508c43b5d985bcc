/*
 * Describes one conversation for a list row: the peer, verification state, last message preview
 * and time, and unread counts.
 */
package com.taltavex.core.messaging

/**
 * If notificationUnreadCount is not given it takes the unreadCount value, so the two stay equal
 * unless a caller sets them apart.
 */
data class ConversationSummary(
    val conversationId: String,
    val peerAccountId: String,
    val peerDisplayName: String,
    val verificationState: ChatVerificationState,
    val lastMessagePreview: String,
    val lastMessageAtEpochMillis: Long,
    val unreadCount: Int,
    val isUntouchedLegacyPlaceholder: Boolean = false,
    val notificationUnreadCount: Int = unreadCount,
    val kind: ConversationKind = ConversationKind.DIRECT,
    val memberCount: Int = 0,
)
