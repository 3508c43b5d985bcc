/*
 * Records an invitation this device sent: group, recipient device and expiry.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.UUID

data class GroupChatOutgoingInvitation(
    val invitationId: UUID,
    val groupId: String,
    val recipient: MessagingDeviceAddress,
    val expiresAtEpochMillis: Long,
) {
    /**
     * Hides every field from the string form.
     */
    override fun toString(): String = "GroupChatOutgoingInvitation([REDACTED])"
}
