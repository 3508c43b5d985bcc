/*
 * Immutable record of one group chat message, with its revision, position, recipient epochs, and
 * per-device delivered, read and accepted sets; the tracking fields default to empty or zero.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.MessagingDeviceAddress

public data class StoredGroupMessage(
  val id: String,
  val groupId: String,
  val sender: MessagingDeviceAddress,
  val text: String,
  val reply: ChatReplyReference?,
  val createdAt: Long,
  val revision: Long,
  val outgoing: Boolean,
  val status: ChatMessageStatus,
  val readAt: Long? = null,
  val recipients: List<GroupRecipientEpoch> = emptyList(),
  val delivered: Set<MessagingDeviceAddress> = emptySet(),
  val read: Set<MessagingDeviceAddress> = emptySet(),
  val position: Long = 0L,
  val accepted: Set<MessagingDeviceAddress> = emptySet(),
) {
  /**
   * Prints only direction and status, so the generated string leaves out the id, group, sender and
   * message text.
   */
  override fun toString(): String = "StoredGroupMessage([REDACTED], outgoing=$outgoing, status=$status)"
}
