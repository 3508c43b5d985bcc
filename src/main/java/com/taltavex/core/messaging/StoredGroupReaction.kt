/*
 * Records one device's reaction in a group, tagged with its actor epoch and sequence; the emoji
 * may be null.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.MessagingDeviceAddress

public data class StoredGroupReaction(
  val actor: MessagingDeviceAddress,
  val actorEpoch: Long,
  val sequence: Long,
  val emoji: String?,
)
