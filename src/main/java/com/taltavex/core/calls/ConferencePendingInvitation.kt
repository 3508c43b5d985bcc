package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.UUID

/**
 * Only the kind is printed; id, sender, snapshot and expiry stay out of logs.
 */
data class ConferencePendingInvitation(val invitationId: UUID, val sender: MessagingDeviceAddress, val snapshot: ConferenceRoomSnapshot, val kind: ConferenceInviteKind, val expiresAtEpochMillis: Long, val accepted: Boolean = false) { override fun toString() = "ConferencePendingInvitation([REDACTED], $kind)" }
