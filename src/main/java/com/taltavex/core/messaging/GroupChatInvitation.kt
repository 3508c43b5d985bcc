/*
 * Holds a received group chat invitation with its sender, group snapshot, expiry and acceptance
 * flag.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.UUID

data class GroupChatInvitation(
    val invitationId: UUID,
    val sender: MessagingDeviceAddress,
    val snapshot: GroupChatSnapshot,
    val expiresAtEpochMillis: Long,
    val accepted: Boolean = false,
) {
    /**
     * Prints only the accepted flag.
     */
    override fun toString(): String = "GroupChatInvitation([REDACTED], accepted=$accepted)"
}
