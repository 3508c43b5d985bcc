/*
 * Bundles the state of one conference session as an immutable data class: room snapshot, role,
 * owner, readiness revisions and ready members, plus invitees, a readiness clock reading and
 * per-device invitation ids, which default to empty or null.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.UUID

data class ConferenceSessionRecord(
    val room: ConferenceRoomSnapshot,
    val role: ConferenceRoomRole,
    val owner: UUID,
    val anchorAcknowledged: Boolean,
    val readyRevision: Long,
    val localReadyRevision: Long,
    val readyMembers: Set<MessagingDeviceAddress>,
    val wantedInvitees: List<MessagingDeviceAddress> = emptyList(),
    val readinessObserved: CallInvitationClockReading? = null,
    val joinInvitations: Map<MessagingDeviceAddress, UUID> = emptyMap(),
)
