package com.taltavex.core.calls

import com.taltavex.core.messaging.IncomingContentControlReceiver
import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.UUID

class ConferenceControlService private constructor(
    private val localAddress: MessagingDeviceAddress,
    internal val store: ConferenceControlStore,
) : IncomingContentControlReceiver, AutoCloseable {

    private fun receiveRoster(value: ConferenceRoomControl, now: CallInvitationClockReading) {
        val received = checkNotNull(value.snapshot)
        val current = store.session()
        if (current == null) {
            val incoming = store.incoming().firstOrNull {
                it.accepted && it.control.roomId == received.roomId &&
                    it.control.sender == value.sender && it.current(now)
            } ?: return
            val invitationSnapshot = checkNotNull(incoming.control.snapshot)
            require(received.mediaMode == invitationSnapshot.mediaMode)
            require(received.contains(localAddress))
            require(received.revision > invitationSnapshot.revision)
            val localMember = received.members.first { it.address == localAddress }
            // The joiner's epoch is fixed to the revision after the invitation. An invite at
            // revision 4 must produce a roster where the local member has joinedRevision 5.
            require(localMember.joinedRevision == invitationSnapshot.revision + 1L)
            val oldAddresses = invitationSnapshot.members.map(ConferenceRoomMember::address).toSet()
            val newAddresses = received.members.map(ConferenceRoomMember::address).toSet()
            // The first roster may only add the local address to the invitation's member set. Any
            // other joiner or leaver in between makes the join fail.
            if (newAddresses != oldAddresses + localAddress) throw IllegalArgumentException("CONFERENCE_JOIN_ROSTER_CHANGED")
            validateRosterSuccessor(invitationSnapshot, received)
            require(received.members.all { allowed(it.address.accountId.value) })
            store.incoming()
                .filter { it.control.roomId == received.roomId }
                .forEach { store.removeIncoming(checkNotNull(it.control.invitationId)) }
            cancelQueued {
                it.roomId == received.roomId && it.kind == ConferenceRoomControlKind.CONSENT
            }
            store.saveSession(
                ConferenceSessionRecord(
                    room = received,
                    role = ConferenceRoomRole.MEMBER,
                    transportId = UUID.randomUUID(),
                    mediaActive = true,
                    pendingRevision = -1L,
                    acknowledgedRevision = -1L,
                    readyMembers = emptySet(),
                    updatedAt = now,
                    joinInvitations = mapOf(localAddress to checkNotNull(incoming.control.invitationId)),
                )
            )
            return
        }
        // Rosters for another room, from anyone but the host, or not newer than the held revision
        // are ignored. This also drops duplicates.
        if (current.room.roomId != received.roomId || current.role != ConferenceRoomRole.MEMBER ||
            current.room.host != value.sender || received.mediaMode != current.room.mediaMode ||
            received.revision <= current.room.revision
        ) return
        // A newer roster without the local address means it was removed. The received revision
        // becomes the membership floor.
        if (received.contains(localAddress)) {
            val newMember = received.members.first { it.address == localAddress }
            val oldMember = current.room.members.first { it.address == localAddress }
            require(newMember.joinedRevision == oldMember.joinedRevision)
            validateRosterSuccessor(current.room, received)
            require(received.members.all { allowed(it.address.accountId.value) })
            store.saveSession(
                current.copy(
                    room = received,
                    acknowledgedRevision = -1L,
                    readyMembers = emptySet(),
                    updatedAt = now,
                )
            )
        } else retire(current, now, notify = false, closeGeneration = false, membershipFloor = received.revision)
    }

    private fun receiveRosterAck(value: ConferenceRoomControl, now: CallInvitationClockReading) {
        val current = store.session() ?: return
        // Only the host counts acks, only for its current revision, and each member once.
        if (current.role != ConferenceRoomRole.HOST || current.room.roomId != value.roomId ||
            value.revision != current.room.revision || !current.room.contains(value.sender) ||
            value.sender in current.readyMembers
        ) return
        store.saveSession(completeReadiness(current.copy(readyMembers = current.readyMembers + value.sender), now))
    }

    private fun receiveLeave(value: ConferenceRoomControl, now: CallInvitationClockReading) {
        val current = store.session() ?: return
        if (current.room.roomId != value.roomId || current.role != ConferenceRoomRole.HOST ||
            value.sender == localAddress || value.revision > current.room.revision
        ) return
        if (value.invitationId != null) {
            val canceledInvite = store.outgoing().firstOrNull {
                it.control.kind == ConferenceRoomControlKind.INVITE &&
                    it.control.roomId == value.roomId &&
                    it.control.recipient == value.sender &&
                    it.control.invitationId == value.invitationId &&
                    it.control.revision == value.revision
            }
            if (canceledInvite != null) {
                store.removeOutgoing(value.invitationId)
                cancelQueued { it.invitationId == value.invitationId }
            }
        }
        val oldMember = current.room.members.firstOrNull { it.address == value.sender } ?: return
        val admitted = if (value.invitationId == null) {
            value.revision >= oldMember.joinedRevision
        } else {
            // A leave that names the invitation it joined with may carry the invitation's
            // revision, one below joinedRevision. With an invite at revision 4 and joinedRevision
            // 5, a leave at revision 4 is admitted, but only for the invitation recorded for that
            // sender.
            current.joinInvitations[value.sender] == value.invitationId &&
                value.revision >= oldMember.joinedRevision - 1L
        }
        if (admitted) removeMember(current, value.sender, now)
    }

    private fun receiveEnd(value: ConferenceRoomControl, now: CallInvitationClockReading) {
        val current = store.session()
        // An end from the host at or after the held revision closes the session. Otherwise only
        // pending invitations from that sender for the room are cleared.
        if (current != null && current.room.roomId == value.roomId && current.room.host == value.sender &&
            value.revision >= current.room.revision
        ) {
            retire(current, now, notify = false, closeGeneration = true)
            return
        }
        val pending = store.incoming().filter {
            it.control.roomId == value.roomId && it.control.sender == value.sender
        }
        if (pending.isNotEmpty()) {
            pending.forEach { store.removeIncoming(checkNotNull(it.control.invitationId)) }
            cancelQueued { it.roomId == value.roomId }
            store.closeRoom(value.roomId, now.epochMillis)
        }
    }

    private fun validateRosterSuccessor(before: ConferenceRoomSnapshot, after: ConferenceRoomSnapshot) {
        require(
            before.roomId == after.roomId && before.host == after.host &&
                before.mediaMode == after.mediaMode && after.revision > before.revision
        )
        require(
            after.members.all { member ->
                val old = before.members.firstOrNull { it.address == member.address }
                // Newcomers must carry a joinedRevision after the previous roster, and existing
                // members keep theirs. After revision 7, a new member needs joinedRevision 8 or
                // more.
                if (old == null) member.joinedRevision > before.revision else member.joinedRevision == old.joinedRevision
            }
        ) { "CONFERENCE_ROSTER_EPOCH_CHANGED" }
        val anchor = before.anchor
        if (anchor == null) {
            require(after.anchor == null)
        } else if (after.anchor != null) {
            require(after.anchor == anchor)
        } else {
            // The anchor may only be dropped once one of its two members has left.
            require(!(after.contains(anchor.first) && after.contains(anchor.second)))
        }
    }

    private fun removeMember(value: ConferenceSessionRecord, peer: MessagingDeviceAddress, now: CallInvitationClockReading) {
        if (!value.room.contains(peer) || peer == localAddress) return
        // With two or fewer members, removing the peer would leave only the local member, so the
        // whole session ends instead.
        if (value.room.members.size <= 2) {
            retire(value, now, notify = true)
            return
        }
        // addExact throws rather than letting the revision wrap to a negative value.
        val room = snapshot(value.room, Math.addExact(value.room.revision, 1L), value.room.members.filterNot { it.address == peer })
        store.outgoing()
            .filter { it.control.roomId == room.roomId && it.control.kind == ConferenceRoomControlKind.INVITE }
            .forEach { invitation ->
                store.removeOutgoing(checkNotNull(invitation.control.invitationId))
                cancelQueued { it.invitationId == invitation.control.invitationId }
                control(room, ConferenceRoomControlKind.REMOVED, invitation.control.recipient, now)
                    .let(store::queue)
            }
        // Queued controls to the leaving peer are dropped before its REMOVED is queued, so that
        // notice is not cancelled with them.
        cancelQueued { it.roomId == room.roomId && it.recipient == peer }
        store.saveSession(
            value.copy(
                room = room,
                pendingRevision = room.revision,
                acknowledgedRevision = -1L,
                readyMembers = emptySet(),
                updatedAt = null,
                joinInvitations = value.joinInvitations - peer,
            )
        )
        control(room, ConferenceRoomControlKind.REMOVED, peer, now).let(store::queue)
        broadcastRoster(room, now)
    }
}
