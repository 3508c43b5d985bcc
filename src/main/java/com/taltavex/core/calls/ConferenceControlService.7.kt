package com.taltavex.core.calls

import com.taltavex.core.messaging.IncomingContentControlReceiver
import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.UUID

class ConferenceControlService(
    private val localAddress: MessagingDeviceAddress,
    private val store: ConferenceControlStore,
) : IncomingContentControlReceiver, AutoCloseable {
    private fun completeReadiness(
        session: ConferenceSessionRecord,
        now: CallInvitationClockReading,
    ): ConferenceSessionRecord {
        // Readiness completes only when the local side is ready at this exact revision and every
        // member has reported ready. Otherwise the session is returned unchanged.
        if (session.localReadyRevision != session.room.revision ||
            session.room.members.any { it.address !in session.readyMembers }
        ) {
            return session
        }
        session.room.members.filter { it.address != localAddress }.forEach { target ->
            store.queue(control(session.room, ConferenceRoomControlKind.ROSTER_READY, target.address, now))
        }
        // Clearing readinessObserved stops the 45 s timeout in expire.
        return session.copy(
            readyRevision = session.room.revision,
            readinessObserved = null,
        )
    }
    private fun broadcastRoster(
        room: ConferenceRoomSnapshot,
        now: CallInvitationClockReading,
    ) {
        // Roster traffic for older revisions is cancelled, so only this revision's roster stays
        // queued.
        cancelQueued { it.roomId == room.roomId && it.kind in setOf(ConferenceRoomControlKind.ROSTER, ConferenceRoomControlKind.ROSTER_ACK, ConferenceRoomControlKind.ROSTER_READY) }
        room.members.filter { it.address != localAddress }.forEach {
            store.queue(control(room, ConferenceRoomControlKind.ROSTER, it.address, now, snapshot = room))
        }
    }
    private fun snapshot(
        before: ConferenceRoomSnapshot,
        revision: Long,
        members: List<ConferenceRoomMember>,
    ): ConferenceRoomSnapshot {
        val addresses = members.map { it.address }
        // The anchor survives only while both of its ends are still members.
        val anchor = before.anchor
            ?.takeIf { it.first in addresses && it.second in addresses }
        return ConferenceRoomSnapshot(
            roomId = before.roomId,
            host = before.host,
            revision = revision,
            mediaMode = before.mediaMode,
            members = members.sortedWith(compareBy<ConferenceRoomMember> { it.joinedRevision }.thenBy { it.address.toWire() }),
            anchor = anchor,
        )
    }
    private fun queueInvites(
        room: ConferenceRoomSnapshot,
        targets: List<MessagingDeviceAddress>,
        now: CallInvitationClockReading,
        deadline: Long = now.epochMillis + 45_000L,
    ) {
        // A deadline at or before now queues and saves nothing.
        if (deadline <= now.epochMillis) return
        targets.forEach { target ->
            val invitation = control(
                room = room,
                kind = ConferenceRoomControlKind.INVITE,
                recipient = target,
                now = now,
                invitationId = UUID.randomUUID(),
                snapshot = room,
                callExpiresAt = deadline,
            )
            // The outgoing record is saved first so that expiry can cancel the queued invite by
            // invitationId.
            store.saveOutgoing(ConferenceInvitationRecord(invitation, now))
            store.queue(invitation)
        }
    }
    private fun expire(now: CallInvitationClockReading) {
        val trusted = store.prune(now)
        // An incoming invitation survives only while the clock is trusted and the record is still
        // current. An untrusted reading from prune drops every record.
        store.incoming().filterNot { trusted && it.current(now) }.forEach {
            if (it.accepted) cancelAcceptedJoin(it, now)
            else {
                store.removeIncoming(checkNotNull(it.control.invitationId))
                cancelQueued { candidate -> candidate.invitationId == it.control.invitationId }
            }
            // Only accepted joins report an error; unanswered invitations expire silently.
            if (it.accepted) store.error("CONFERENCE_JOIN_EXPIRED")
        }
        store.outgoing().filterNot { trusted && it.current(now) }.forEach {
            store.removeOutgoing(checkNotNull(it.control.invitationId))
            cancelQueued { candidate -> candidate.invitationId == it.control.invitationId }
            // An unacknowledged ADOPT tears down its matching session when it lapses.
            if (it.control.kind == ConferenceRoomControlKind.ADOPT) {
                store.session()
                    ?.takeIf { session ->
                        session.room.roomId == it.control.roomId && !session.anchorAcknowledged
                    }
                    ?.let { session ->
                        retire(session, now, notify = true)
                        store.error("CONFERENCE_PEER_NOT_READY")
                    }
            } else store.error("CONFERENCE_NO_ANSWER")
        }
        // A queued control is kept only until expiresAt. While the clock is untrusted, only END,
        // LEAVE, DECLINE and REMOVED survive even that.
        store.queued()
            .filterNot { it.expiresAt > now.epochMillis && (trusted || it.kind in TERMINAL_CONTROLS) }
            .forEach(::cancelControl)
        val session = store.session()
        val observed = session?.readinessObserved
        // Readiness times out after 45 s, or at once when the clock cannot be trusted.
        val timedOut = observed != null && (!trusted || observed.bootId != now.bootId ||
            now.elapsedMillis < observed.elapsedMillis ||
            now.epochMillis < observed.epochMillis ||
            now.elapsedMillis - observed.elapsedMillis >= 45_000L ||
            now.epochMillis - observed.epochMillis >= 45_000L)
        // A readyRevision below room.revision means readiness is still pending for the current
        // roster.
        if (session != null && session.readyRevision < session.room.revision && timedOut) {
            if (session.role == ConferenceRoomRole.HOST) {
                session.room.members
                    .filter { it.joinedRevision > session.readyRevision && it.address != localAddress }
                    .forEach { store.session()?.let { s -> removeMember(s, it.address, now) } }
                store.error("CONFERENCE_JOIN_EXPIRED")
            } else {
                // Throws if the local device is no longer listed; a member session is expected to
                // include itself.
                val local = session.room.members.first { it.address == localAddress }
                if (local.joinedRevision > session.readyRevision) {
                    retire(session, now, notify = true)
                    store.error("CONFERENCE_JOIN_EXPIRED")
                }
            }
        }
        // The rollback is reported after all cleanup has run.
        if (!trusted) store.error("CONFERENCE_CLOCK_ROLLBACK")
    }
    private fun retire(
        session: ConferenceSessionRecord,
        now: CallInvitationClockReading,
        notify: Boolean,
        closeGeneration: Boolean = session.role == ConferenceRoomRole.HOST,
        membershipFloor: Long = session.room.revision + 1,
    ) {
        val room = session.room
        val outgoing = store.outgoing().filter { it.control.roomId == room.roomId }
        // Recipients are gathered before outgoing records are removed, so invitees who never
        // joined are told too.
        val recipients = (room.members.map { it.address } + outgoing.map { it.control.recipient })
            .distinct()
            .filter { it != localAddress }
        cancelQueued { it.roomId == room.roomId }
        outgoing.forEach { store.removeOutgoing(checkNotNull(it.control.invitationId)) }
        store.incoming().filter { it.control.roomId == room.roomId }.forEach { store.removeIncoming(checkNotNull(it.control.invitationId)) }
        store.removeSession()
        // A host closes the whole room. A member only retires its membership from membershipFloor,
        // by default the revision after the current one.
        if (closeGeneration) store.closeRoom(room.roomId, now.epochMillis)
        else store.retireMembership(room.roomId, membershipFloor, now.epochMillis)
        if (notify) {
            if (session.role == ConferenceRoomRole.HOST) recipients.forEach { store.queue(control(room, ConferenceRoomControlKind.END, it, now)) }
            else store.queue(control(room, ConferenceRoomControlKind.LEAVE, room.host, now, session.joinInvitations[localAddress]))
        }
    }
    private fun cancelAcceptedJoin(
        record: ConferenceInvitationRecord,
        now: CallInvitationClockReading,
    ) {
        check(record.accepted && record.control.kind == ConferenceRoomControlKind.INVITE)
        store.removeIncoming(checkNotNull(record.control.invitationId))
        cancelQueued { it.invitationId == record.control.invitationId }
        store.queue(control(checkNotNull(record.control.snapshot), ConferenceRoomControlKind.LEAVE, record.control.sender, now, record.control.invitationId))
    }

    private companion object {
        val TERMINAL_CONTROLS = setOf(
            ConferenceRoomControlKind.END,
            ConferenceRoomControlKind.LEAVE,
            ConferenceRoomControlKind.DECLINE,
            ConferenceRoomControlKind.REMOVED,
        )
    }
}
