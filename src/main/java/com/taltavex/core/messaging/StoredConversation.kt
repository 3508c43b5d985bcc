/*
 * Immutable record of a conversation with one peer account: its verification state, creation and
 * update times, and unread count.
 */
package com.taltavex.core.messaging

public data class StoredConversation(
  val id: String,
  val peerAccountId: String,
  val peerDisplayName: String,
  val verificationState: ChatVerificationState,
  val createdAtEpochMillis: Long,
  val updatedAtEpochMillis: Long,
  val unreadCount: Int,
)
