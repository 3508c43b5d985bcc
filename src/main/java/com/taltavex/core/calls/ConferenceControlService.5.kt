package com.taltavex.core.calls

import com.taltavex.core.messaging.IncomingContentControlReceiver
import com.taltavex.core.messaging.MessagingProtocolSerializer
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.TransactionalE2eeOutbox

/**
 * Handles incoming conference control messages against the stored session and invitations; the
 * public entry point runs inside the serializer.
 */
class ConferenceControlService(
    val localAddress: MessagingDeviceAddress,
    private val outbox: TransactionalE2eeOutbox,
    private val serializer: MessagingProtocolSerializer,
    private val clock: CallInvitationClock,
    private val mayReceiveInvite: (String) -> Boolean,
    private val store: ConferenceControlStore
) : IncomingContentControlReceiver, AutoCloseable {

    suspend fun resumeAuthorizationPaused(sender: MessagingDeviceAddress): Int = serializer.serialized {
        assertActive()
        // Only the local device may resume its own paused authorization.
        require(sender == localAddress)
        outbox.queue().resumeAuthorizationPaused(sender, clock.read().epochMillis)
    }

    private fun receiveAdopt(value: ConferenceRoomControl, now: CallInvitationClockReading) {
        val room = checkNotNull(value.snapshot)
        val anchor = checkNotNull(room.anchor)
        anchor.other(localAddress)
        // Any member failing the allow check drops the whole adoption silently, with no decline
        // sent.
        if (!room.members.all { allowed(it.address.accountId.value) }) return
        val current = store.session()
        if (current != null) {
            // The tie-break applies only while this device hosts the same anchor and has not yet
            // had it acknowledged.
            val sameAnchor = current.room.anchor == room.anchor &&
                current.role == ConferenceRoomRole.HOST && !current.anchorAcknowledged
            // On simultaneous adoption of the same anchor, the lower-ordered address keeps its room.
            if (!sameAnchor || compareConferenceAddresses(value.sender, localAddress) >= 0) {
                store.queue(control(room, ConferenceRoomControlKind.DECLINE, value.sender, now, value.invitationId))
                return
            }
            // The losing local room is retired before the incoming adoption is stored.
            retire(current, now, false)
        }
        // An invitation already accepted takes priority, so this adoption is dropped.
        if (store.incoming().any { it.accepted }) return
        store.saveIncoming(ConferenceInvitationRecord(value, now))
    }

    private fun receiveAdoptAck(value: ConferenceRoomControl, now: CallInvitationClockReading) {
        val session = store.session() ?: return
        if (session.role != ConferenceRoomRole.HOST || session.room.roomId != value.roomId ||
            session.anchorAcknowledged || session.localReadyRevision != 0L
        ) return
        val pending = store.outgoing().firstOrNull {
            it.control.kind == ConferenceRoomControlKind.ADOPT &&
                it.control.invitationId == value.invitationId &&
                it.control.recipient == value.sender
        } ?: return
        // An acknowledgement must match a still-current adoption and carry revision 0.
        if (!pending.current(now) || value.revision != 0L) return
        store.removeOutgoing(checkNotNull(value.invitationId))
        cancelQueued { it.kind == ConferenceRoomControlKind.ADOPT && it.roomId == value.roomId }
        // Wanted invitees are cleared in the saved session, and invites go out from the earlier
        // copy.
        val adopted = session.copy(anchorAcknowledged = true, wantedInvitees = emptyList())
        store.saveSession(adopted)
        if (session.wantedInvitees.isNotEmpty()) {
            queueInvites(session.room, session.wantedInvitees, now)
        }
    }

    private fun receiveInvite(value: ConferenceRoomControl, now: CallInvitationClockReading) {
        val room = checkNotNull(value.snapshot)
        // Invites to rooms of four or more, or arriving while a session exists, are ignored.
        if (room.members.size < 4 && store.session() == null) {
            if (!store.incoming().any { it.accepted } && mayReceiveInvite(value.sender.accountId.value)) {
                if (room.members.all { allowed(it.address.accountId.value) }) {
                    store.saveIncoming(ConferenceInvitationRecord(value, now))
                }
            }
        }
    }

    private fun receiveConsent(value: ConferenceRoomControl, now: CallInvitationClockReading) {
        val session = store.session() ?: return
        if (session.role != ConferenceRoomRole.HOST || session.room.roomId != value.roomId ||
            !session.anchorAcknowledged || session.room.members.size >= 4
        ) return
        val pending = store.outgoing().firstOrNull {
            it.control.kind == ConferenceRoomControlKind.INVITE &&
                it.control.invitationId == value.invitationId &&
                it.control.recipient == value.sender
        } ?: return
        // Consent must match both the invite's revision and the room's current revision, so
        // consent given before another join is dropped.
        if (!pending.current(now) || pending.control.revision != value.revision ||
            session.room.revision != value.revision || !allowed(value.sender.accountId.value)
        ) return
        // Only one device per account may be a member.
        if (session.room.members.any { it.address.accountId == value.sender.accountId }) return
        // addExact throws on overflow instead of wrapping to a negative revision.
        val revision = Math.addExact(session.room.revision, 1L)
        val room = snapshot(session.room, revision, session.room.members + ConferenceRoomMember(value.sender, revision))
        // Other devices of the joining account that were invited too are withdrawn.
        val sameAccount = store.outgoing().filter {
            it.control.kind == ConferenceRoomControlKind.INVITE &&
                it.control.recipient.accountId == value.sender.accountId
        }
        for (invitation in sameAccount) {
            store.removeOutgoing(checkNotNull(invitation.control.invitationId))
            cancelQueued { it.invitationId == invitation.control.invitationId }
            // The consenting device is not sent REMOVED.
            if (invitation.control.recipient != value.sender) {
                store.queue(control(room, ConferenceRoomControlKind.REMOVED, invitation.control.recipient, now))
            }
        }
        // The acknowledgements are reset so that all members confirm the new revision again.
        val next = session.copy(
            room = room,
            confirmedRevision = -1L,
            rosterAcknowledgements = emptySet(),
            rosterSentAt = now,
            joinInvitations = session.joinInvitations + (value.sender to checkNotNull(value.invitationId))
        )
        store.saveSession(next)
        broadcastRoster(room, now)
    }

    private fun receiveDecline(value: ConferenceRoomControl, now: CallInvitationClockReading) {
        val pending = store.outgoing().firstOrNull {
            it.control.roomId == value.roomId &&
                it.control.invitationId == value.invitationId &&
                it.control.recipient == value.sender
        } ?: return
        store.removeOutgoing(checkNotNull(value.invitationId))
        cancelQueued { it.invitationId == value.invitationId }
        // A declined adoption retires the whole session.
        if (pending.control.kind == ConferenceRoomControlKind.ADOPT) {
            store.session()?.let {
                retire(it, now, false)
                store.error("CONFERENCE_PEER_NOT_READY")
            }
        } else if (store.outgoing().none { it.control.recipient.accountId == value.sender.accountId }) {
            store.error("CONFERENCE_INVITATION_DECLINED")
        }
    }
}
