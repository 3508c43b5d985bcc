/*
 * Wraps a group chat frame with an accepted flag, which defaults to false.
 */
package com.taltavex.core.messaging

public data class StoredGroupInvitation(
  val frame: GroupChatFrame,
  val accepted: Boolean = false,
)
