package com.taltavex.core.calls

import com.taltavex.core.messaging.IncomingContentControlReceiver
import com.taltavex.core.protocol.EncryptedDeviceEnvelope
import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.UUID
import kotlinx.coroutines.flow.StateFlow

class ConferenceControlService internal constructor(
    private val localAddress: MessagingDeviceAddress,
    private val clock: CallInvitationClock,
    private val onWorkAvailable: () -> Unit,
    private val store: ConferenceControlStore,
    internal val state: StateFlow<ConferenceControlState>,
    private val capabilityOwner: Any
) : IncomingContentControlReceiver, AutoCloseable {
    @Volatile private var closed = false
    @Volatile private var activated = false

    
    suspend fun decline(invitationId: UUID) = serializedMutation {
        // If the invitation was an accepted join, cancelling it is the whole decline.
        if (cancelJoinCurrent(invitationId, clock.read())) return@serializedMutation
        val incoming = store.incoming().firstOrNull { it.control.invitationId == invitationId } ?: return@serializedMutation
        store.removeIncoming(invitationId)
        cancelQueued { it.invitationId == invitationId }
        // DECLINE is sent only while the invitation is still current; an expired one is just
        // removed.
        if (incoming.current(clock.read())) {
            store.queue(control(checkNotNull(incoming.control.snapshot), ConferenceRoomControlKind.DECLINE, incoming.control.sender, clock.read(), invitationId))
        }
    }
    
    suspend fun cancelJoin(invitationId: UUID): Boolean = serializedMutation {
        cancelJoinCurrent(invitationId, clock.read())
    }
    
    suspend fun acknowledgeRoster(revision: Long) = serializedMutation {
        val session = store.session() ?: return@serializedMutation
        // Repeated or superseded acknowledgements do nothing.
        if (session.room.revision != revision || session.localReadyRevision == revision) return@serializedMutation
        val updated = session.copy(localReadyRevision = revision, readyMembers = session.readyMembers + localAddress)
        when (session.role) {
            // The host completes readiness itself; a member sends ROSTER_ACK to the host instead.
            ConferenceRoomRole.HOST -> store.saveSession(completeReadiness(updated, clock.read()))
            else -> {
                store.queue(control(session.room, ConferenceRoomControlKind.ROSTER_ACK, session.room.host, clock.read()))
                store.saveSession(updated)
            }
        }
    }
    
    suspend fun leave() = serializedMutation {
        val session = store.session()
        if (session == null) {
            // With no session, leaving cancels every accepted incoming invitation.
            store.incoming().filter { it.accepted }.forEach { cancelAcceptedJoin(it, clock.read()) }
            return@serializedMutation
        }
        retire(session, clock.read(), notify = true)
    }
    
    suspend fun end() = leave()
    
    suspend fun revoke(peer: MessagingDeviceAddress) = serializedMutation {
        val session = hostSession()
        require(peer != localAddress)
        removeMember(session, peer, clock.read())
    }
    
    suspend fun cancelUnacknowledgedStart(roomId: CallId) = serializedMutation {
        val session = store.session() ?: return@serializedMutation
        // Only a host whose start was never acknowledged retires here, without notifying peers.
        if (session.room.roomId != roomId || session.role != ConferenceRoomRole.HOST || session.anchorAcknowledged) return@serializedMutation
        retire(session, clock.read(), notify = false)
    }
    
    suspend fun clearError() = serializedMutation { store.error(null) }
    
    fun captureLink(callId: CallId): ConferenceLinkAdmission? {
        if (closed || !activated) return null
        val room = state.value.room ?: return null
        val link = room.linksFor(localAddress).firstOrNull { it.callId == callId } ?: return null
        return ConferenceLinkAdmission(capabilityOwner, room.roomId, link)
    }
    
    fun isCurrent(admission: ConferenceLinkAdmission): Boolean {
        // Identity check: an admission captured by another service instance is never current, even
        // for the same room and link.
        if (closed || !activated || admission.owner !== capabilityOwner) return false
        val room = state.value.room ?: return false
        return room.roomId == admission.roomId && room.linksFor(localAddress).contains(admission.link)
    }
    
    /**
     * A link is dialable only once the ready revision reaches its epoch; epoch 4 with ready
     * revision 3 is refused.
     */
    fun canDial(admission: ConferenceLinkAdmission): Boolean = isCurrent(admission) && admission.link.epoch <= state.value.readyRevision
    override fun close() {
        closed = true
    }
    override fun processInCurrentTransaction(envelope: EncryptedDeviceEnvelope, plaintext: ByteArray): Boolean {
        // Returning false leaves non-reserved payloads to other receivers; every reserved payload
        // returns true, even when dropped.
        if (!ConferenceRoomControlCodec.isReserved(plaintext)) return false
        assertActive()
        require(envelope.protocolVersion == "RAVEN_SIGNAL_PQXDH_V1" && envelope.recipient == localAddress)
        val value = ConferenceRoomControlCodec.decode(plaintext)
        // The decoded sender, recipient and operation id must match the authenticated envelope, so
        // a control cannot claim another origin or be replayed under a different message id.
        require(value.sender == envelope.sender && value.recipient == envelope.recipient && value.operationId.toString() == envelope.messageId) {
            "CONFERENCE_AUTHENTICATED_BINDING"
        }
        val now = clock.read()
        // When pruning fails, only terminal controls (END, LEAVE, DECLINE, REMOVED) go on to be
        // applied; anything else is consumed without effect.
        if (!store.prune(now)) {
            expire(now)
            if (value.kind !in TERMINAL_CONTROLS) return true
        }
        // Drop controls issued more than 30 s ahead, already expired, or for a closed room.
        if (value.issuedAt > now.epochMillis + 30_000L || value.expiresAt <= now.epochMillis || store.isClosed(value.roomId)) return true
        // Revisions below the room's membership floor are dropped, so a stale control cannot
        // revive a retired membership.
        if (value.revision < store.membershipFloor(value.roomId)) return true
        // A control already marked seen is a duplicate and is consumed without being applied
        // again.
        if (!store.markSeen(value)) return true
        expire(now)
        when (value.kind) {
            ConferenceRoomControlKind.ADOPT -> receiveAdopt(value, now)
            ConferenceRoomControlKind.ADOPT_ACK -> receiveAdoptAck(value, now)
            ConferenceRoomControlKind.INVITE -> receiveInvite(value, now)
            ConferenceRoomControlKind.CONSENT -> receiveConsent(value, now)
            ConferenceRoomControlKind.DECLINE -> receiveDecline(value, now)
            ConferenceRoomControlKind.ROSTER -> receiveRoster(value, now)
            ConferenceRoomControlKind.ROSTER_ACK -> receiveRosterAck(value, now)
            ConferenceRoomControlKind.ROSTER_READY -> {
                val session = store.session()
                // Applied only from the host, for the current revision, after the local member has
                // already acknowledged it.
                if (session?.room?.roomId == value.roomId && session.role == ConferenceRoomRole.MEMBER &&
                    value.sender == session.room.host && value.revision == session.room.revision &&
                    session.localReadyRevision == value.revision) {
                    store.saveSession(session.copy(acknowledgedRevision = value.revision))
                }
            }
            ConferenceRoomControlKind.LEAVE -> receiveLeave(value, now)
            ConferenceRoomControlKind.END -> receiveEnd(value, now)
            ConferenceRoomControlKind.REMOVED -> {
                val session = store.session()
                when {
                    session?.room?.roomId == value.roomId && session.role == ConferenceRoomRole.MEMBER &&
                        session.room.host == value.sender && value.revision > session.room.revision -> {
                        retire(session, now, notify = false, closeGeneration = false, membershipFloor = value.revision)
                    }
                    session == null -> {
                        // With no session, older pending invitations from that sender are dropped
                        // together with all queued controls for the room.
                        val pending = store.incoming().filter { it.control.roomId == value.roomId && it.control.sender == value.sender && it.control.revision < value.revision }
                        if (pending.isNotEmpty()) {
                            pending.forEach { store.removeIncoming(checkNotNull(it.control.invitationId)) }
                            cancelQueued { queued -> queued.roomId == value.roomId }
                            store.retireMembership(value.roomId, value.revision, now.epochMillis)
                        }
                    }
                }
            }
        }
        return true
    }
    override fun onCommitted() {
        // Callback failures are swallowed so they never escape the commit notification.
        if(!closed)runCatching{onWorkAvailable()}
    }
    private companion object {
        val TERMINAL_CONTROLS = setOf(ConferenceRoomControlKind.END, ConferenceRoomControlKind.LEAVE, ConferenceRoomControlKind.DECLINE, ConferenceRoomControlKind.REMOVED)
    }
}
