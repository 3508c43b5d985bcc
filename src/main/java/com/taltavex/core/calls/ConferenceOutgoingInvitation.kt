/*
 * One outgoing invitation with its recipient device and expiry time; its string form hides every
 * field.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.UUID

data class ConferenceOutgoingInvitation(
    val invitationId: UUID,
    val recipient: MessagingDeviceAddress,
    val expiresAtEpochMillis: Long,
) {
    override fun toString(): String = "ConferenceOutgoingInvitation([REDACTED])"
}
