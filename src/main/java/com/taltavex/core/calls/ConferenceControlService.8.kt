package com.taltavex.core.calls

import com.taltavex.core.messaging.IncomingContentControlReceiver
import com.taltavex.core.messaging.MessagingProtocolSerializer
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.TransactionalE2eeOutbox
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class ConferenceControlService(
    private val localAddress: MessagingDeviceAddress,
    internal val outbox: TransactionalE2eeOutbox,
    private val serializer: MessagingProtocolSerializer,
    private val mayCommunicateWith: (String) -> Boolean,
    internal val store: ConferenceControlStore,
    private val mutableState: MutableStateFlow<ConferenceControlState>,
) : IncomingContentControlReceiver, AutoCloseable {

    @Volatile
    private var activated = false

    @Volatile
    internal var closed = false

    private var recoveredInterrupted = false

    private fun cancelJoinCurrent(invitationId: UUID, now: CallInvitationClockReading): Boolean {
        // An accepted incoming invite is tried first, then a member session joined through this
        // invitation; false if neither matches.
        store.incoming().firstOrNull { it.accepted && it.control.kind == ConferenceRoomControlKind.INVITE && it.control.invitationId == invitationId }?.let { accepted ->
            cancelAcceptedJoin(accepted, now)
            return true
        }
        store.session()?.takeIf { it.role == ConferenceRoomRole.MEMBER && it.joinInvitations[localAddress] == invitationId }?.let { session ->
            retire(session, now, true)
            return true
        }
        return false
    }

    /**
     * False without cancelling while the service is closed, not yet activated, or the control is
     * no longer queued; the control stays queued for a later attempt.
     */
    internal fun admitSend(control: ConferenceRoomControl, now: CallInvitationClockReading): Boolean {
        if (closed || !activated || !store.isQueued(control.operationId)) return false
        // A stale clock cancels every control except terminal ones, which still go out so peers
        // can learn the room ended or was left.
        if (!store.clockCurrent(now) && control.kind !in TERMINAL_CONTROLS) {
            cancelControl(control); return false
        }
        if (control.kind in setOf(ConferenceRoomControlKind.ADOPT, ConferenceRoomControlKind.ADOPT_ACK)) {
            // ADOPT and ADOPT_ACK wait, still queued, until the session holds the same room and a
            // local ready revision of zero or more.
            val session = store.session()
            if (session == null || session.room?.roomId != control.roomId || session.localReadyRevision < 0L) return false
        }
        // Expired or future-dated controls are cancelled; terminal ones skip the permission check.
        if (control.expiresAt <= now.epochMillis || now.epochMillis < control.issuedAt || control.kind !in TERMINAL_CONTROLS && !allowed(control.recipient.accountId)) {
            cancelControl(control); return false
        }
        return true
    }

    private fun cancelQueued(predicate: (ConferenceRoomControl) -> Boolean) {
        store.queued().filter(predicate).forEach(::cancelControl)
    }

    private fun cancelControl(control: ConferenceRoomControl) {
        val key = control.operationId.toString()
        // Keep the control's deadline unless the outbox already treats it as expired.
        if (!outbox.queue().terminallyExpired(key)) {
            outbox.setControlDeadline(key, control.expiresAt)
        }
        outbox.queue().invalidateMessage(key)
        store.removeQueued(control.operationId)
    }

    private fun validateTargets(targets: List<MessagingDeviceAddress>, existing: List<MessagingDeviceAddress>) {
        // One to eight distinct devices, all on one account that has no device in the room yet.
        require(targets.size in 1..8 && targets.distinct().size == targets.size && targets.map { it.accountId }.distinct().size == 1)
        require(targets.none { target -> existing.any { it.accountId == target.accountId } } && allowed(targets.first().accountId))
    }

    private fun hostSession(): ConferenceSessionRecord = checkNotNull(store.session()).also { check(it.role == ConferenceRoomRole.HOST) }

    /**
     * The local account is always allowed; if the permission callback throws, the peer is treated
     * as denied.
     */
    private fun allowed(peer: String): Boolean = peer == localAddress.accountId || runCatching { mayCommunicateWith(peer) }.getOrDefault(false)

    /**
     * The default deadline is 45 s, and any deadline is capped at 120 s after issue: with now =
     * 1000 and deadline = 500000, expiresAt is 121000.
     */
    private fun control(
        room: ConferenceRoomSnapshot,
        kind: ConferenceRoomControlKind,
        recipient: MessagingDeviceAddress,
        now: CallInvitationClockReading,
        invitationId: UUID? = null,
        snapshot: ConferenceRoomSnapshot? = null,
        deadline: Long = now.epochMillis + 45_000,
    ) = ConferenceRoomControl(
        room.roomId, UUID.randomUUID(), kind, localAddress, recipient, room.revision, now.epochMillis,
        minOf(deadline, now.epochMillis + 120_000), invitationId, snapshot,
    )

    private suspend fun <T> serializedMutation(requireActive: Boolean = true, block: () -> T): T =
        withContext(Dispatchers.IO) {
            serializer.serialized {
                // Checked inside the serializer so the owner cannot close between the check and
                // the block.
                if (requireActive) assertActive()
                block()
            }
        }

    internal fun publish() {
        val current = store.session()
        mutableState.value = ConferenceControlState(
            current?.room,
            current?.role,
            current?.anchorAcknowledged == true,
            store.incoming().map {
                // Every incoming entry must carry an invitation id and snapshot, or publishing
                // throws.
                ConferencePendingInvitation(
                    checkNotNull(it.control.invitationId),
                    it.control.sender,
                    checkNotNull(it.control.snapshot),
                    if (it.control.kind == ConferenceRoomControlKind.ADOPT) ConferenceInviteKind.ADOPT_ACTIVE_CALL else ConferenceInviteKind.JOIN,
                    it.control.expiresAt,
                    it.accepted,
                )
            },
            store.outgoing().filter { it.control.kind == ConferenceRoomControlKind.INVITE }.map {
                ConferenceOutgoingInvitation(checkNotNull(it.control.invitationId), it.control.recipient, it.control.expiresAt)
            },
            store.error(), recoveredInterrupted, current?.readyRevision ?: -1L,
        )
    }

    internal fun assertActive() {
        check(!closed && activated) { "CONFERENCE_OWNER_CLOSED" }
    }
    private companion object {
        val TERMINAL_CONTROLS = setOf(ConferenceRoomControlKind.END, ConferenceRoomControlKind.LEAVE, ConferenceRoomControlKind.DECLINE, ConferenceRoomControlKind.REMOVED)
    }
}
