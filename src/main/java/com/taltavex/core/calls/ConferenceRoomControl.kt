/*
 * Checks an ephemeral conference room-control frame while it is built, so every instance that
 * exists has passed all the rules in init, and any failed rule throws IllegalArgumentException.
 * The kind decides which optional fields must be present. A carried snapshot is tied to the frame
 * by room id, host and revision.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.UUID

/**
 * One ephemeral room-control frame. ADOPT, INVITE and ROSTER carry the room snapshot; the
 * invitation-bound kinds carry an invitation id.
 */
class ConferenceRoomControl(
    val roomId: CallId,
    val operationId: UUID,
    val kind: ConferenceRoomControlKind,
    val sender: MessagingDeviceAddress,
    val recipient: MessagingDeviceAddress,
    val revision: Long,
    val issuedAt: Long,
    val expiresAt: Long,
    val invitationId: UUID? = null,
    val snapshot: ConferenceRoomSnapshot? = null
) {
    init {
        // Sender and recipient must also belong to different accounts, so a frame never goes
        // between two devices of the same account.
        require(sender != recipient && sender.accountId != recipient.accountId)
        require(revision >= 0)
        // The lifetime is capped at 120,000 units. With issuedAt 1,000, expiresAt may be 1,001
        // through 121,000.
        require(issuedAt > 0 && expiresAt > issuedAt && expiresAt - issuedAt <= 120_000L) {
            "CONFERENCE_CONTROL_TTL"
        }
        // LEAVE may carry an invitation id or not; every other kind must match the invitation set.
        require(
            kind == ConferenceRoomControlKind.LEAVE ||
                kind in setOf(
                    ConferenceRoomControlKind.ADOPT,
                    ConferenceRoomControlKind.ADOPT_ACK,
                    ConferenceRoomControlKind.INVITE,
                    ConferenceRoomControlKind.CONSENT,
                    ConferenceRoomControlKind.DECLINE
                ) == true == (invitationId != null)
        )
        // The snapshot is required for ADOPT, INVITE and ROSTER, and forbidden for every other
        // kind.
        require(
            kind in setOf(
                ConferenceRoomControlKind.ADOPT,
                ConferenceRoomControlKind.INVITE,
                ConferenceRoomControlKind.ROSTER
            ) == true == (snapshot != null)
        )
        // Because the snapshot's host must be the sender, only the room's host can send a
        // snapshot-bearing frame.
        snapshot?.let { s ->
            require(
                s.roomId == roomId &&
                    s.host == sender &&
                    s.revision == revision
            )
        }
        // The snapshot revision equals the frame revision, so an ADOPT frame itself must be at
        // revision zero, and its recipient is the second of exactly two members.
        if (kind == ConferenceRoomControlKind.ADOPT) {
            val s = snapshot
            require(
                s != null &&
                    s.anchor != null &&
                    s.revision == 0L &&
                    s.members.size == 2 &&
                    s.contains(recipient)
            )
        }
        // An invitee cannot already be on the roster it is being invited into.
        if (kind == ConferenceRoomControlKind.INVITE) {
            val s = snapshot
            require(s != null && !s.contains(recipient))
        }
    }

    /**
     * Leaves out ids, addresses, times and the snapshot, and shows only the kind and revision.
     */
    override fun toString(): String =
        "ConferenceRoomControl([REDACTED], $kind, revision=${revision})"
}
