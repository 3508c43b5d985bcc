/*
 * Immutable conversation record returned by ensureDirectConversation. Its defaults describe a
 * sendable DIRECT conversation with memberCount zero.
 */
package com.taltavex.core.messaging

data class LocalConversation(
    val id: String,
    val peerAccountId: String,
    val peerDisplayName: String,
    val verificationState: ChatVerificationState,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
    val unreadCount: Int,
    val kind: ConversationKind = ConversationKind.DIRECT,
    val memberCount: Int = 0,
    val canSend: Boolean = true,
)
