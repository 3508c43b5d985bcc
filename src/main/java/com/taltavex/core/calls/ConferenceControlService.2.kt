package com.taltavex.core.calls

import com.taltavex.core.messaging.IncomingContentControlReceiver
import com.taltavex.core.protocol.MessagingDeviceAddress
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

class ConferenceControlService(
    val localAddress: MessagingDeviceAddress,
    private val localIdentity: DeviceIdentity,
    private val mayReceiveInvite: (String) -> Boolean = { true },
    private val clock: CallInvitationClock = CallInvitationClock { CallInvitationClockReading.create() },
    private val store: ConferenceControlStore = ConferenceControlStore(),
    private val ttl: Duration = Duration.ofMinutes(5)
) : IncomingContentControlReceiver, AutoCloseable {
    // Identity token: invite(targets) accepts only targets whose owner is this exact object, so
    // targets built for another service instance are rejected.
    private val capabilityOwner = Any()
    private val mutex = Mutex()
    private val senderVerifier = IncomingSenderVerifier()
    private val state = MutableStateFlow(ConferenceControlState())
    private val privateState = MutableStateFlow(ConferenceControlPrivateState())
    // Emitting never suspends; once 16 events are buffered, slow collectors lose the oldest ones.
    private val events = MutableSharedFlow<ConferenceControlEvent>(
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    private suspend fun start(anchor: ConferenceCallAnchor, targetAddresses: List<MessagingDeviceAddress>): CallId {
        return serializedMutation {
            val now = clock.read()
            // Every mutation refuses to run if the store reports the clock reading as not current,
            // then expires stale records before any busy or full check counts them.
            store.clockCurrent(now) ||
                throw IllegalStateException("CONFERENCE_CLOCK_ROLLBACK")
            expire(now)
            // Busy means a session already exists or some incoming invitation has been accepted.
            check(store.session() == null && store.incoming().none { it.accepted }) {
                "CONFERENCE_BUSY"
            }
            val peer = anchor.other(localAddress)
            require(allowed(peer.accountId.value))
            validateTargets(targetAddresses, listOf(localAddress, peer))
            val id = CallId(UUID.randomUUID().toString())
            // Members are sorted so every device sees the same order; the room starts at revision
            // 0.
            val room = ConferenceRoomSnapshot(
                id, localAddress, 0L, anchor.mediaMode,
                listOf(localAddress, peer).sortedWith(::compareConferenceAddresses)
                    .map { ConferenceRoomMember(it, 0L) }, anchor, null
            )
            // anchorAcknowledged is false and readyRevision is -1, so inviteDevices fails until
            // both are updated for revision 0.
            store.saveSession(
                ConferenceSessionRecord(
                    room, ConferenceRoomRole.HOST, UUID.randomUUID(), false, 0L, -1L,
                    setOf(localAddress), targetAddresses
                )
            )
            val adopt = control(
                room, ConferenceRoomControlKind.ADOPT, peer, now,
                UUID.randomUUID(), room
            )
            store.saveOutgoing(ConferenceInvitationRecord(adopt, now))
            store.queue(adopt)
            store.error(null)
            id
        }
    }

    suspend fun invite(targets: ConferenceInviteTargets) {
        require(targets.owner === capabilityOwner)
        inviteDevices(targets.addresses)
    }

    suspend fun invite(recipient: MessagingDeviceAddress) = inviteDevices(listOf(recipient))

    private suspend fun inviteDevices(targetAddresses: List<MessagingDeviceAddress>) {
        serializedMutation {
            val now = clock.read()
            store.clockCurrent(now) ||
                throw IllegalStateException("CONFERENCE_CLOCK_ROLLBACK")
            expire(now)
            val host = hostSession()
            check(host.anchorAcknowledged) { "CONFERENCE_ANCHOR_NOT_ACKNOWLEDGED" }
            check(host.readyRevision == host.room.revision) {
                "CONFERENCE_MEMBERSHIP_NOT_READY"
            }
            validateTargets(targetAddresses, host.room.members.map(ConferenceRoomMember::address))
            // Fails while any INVITE is still outgoing, or once the room has 4 members.
            check(
                store.outgoing().filter { it.control.kind == ConferenceRoomControlKind.INVITE }
                    .map { it.control.recipient.accountId }.distinct().isEmpty() &&
                    host.room.members.size < 4
            ) { "CONFERENCE_FULL" }
            queueInvites(host.room, targetAddresses, now)
            store.error(null)
        }
    }

    suspend fun confirmAdoption(invitationId: UUID) = serializedMutation {
        val now = clock.read()
        store.clockCurrent(now) ||
            throw IllegalStateException("CONFERENCE_CLOCK_ROLLBACK")
        expire(now)
        // A missing id and a duplicated id both give null and are reported as expired.
        val record = store.incoming().singleOrNull { it.control.invitationId == invitationId }
        checkNotNull(record) { "CONFERENCE_INVITE_EXPIRED" }
        check(record.current(now) && record.control.kind == ConferenceRoomControlKind.ADOPT &&
            store.session() == null)
        val room = checkNotNull(record.control.snapshot)
        // Called only for its checks; it throws if the snapshot has no anchor.
        checkNotNull(room.anchor).other(localAddress)
        check(room.members.all { allowed(it.address.accountId.value) }) {
            "CONFERENCE_PEER_BLOCKED"
        }
        val participantId = UUID.randomUUID()
        // Unlike the host, a member's session starts with the anchor already acknowledged.
        store.saveSession(
            ConferenceSessionRecord(
                room, ConferenceRoomRole.MEMBER, participantId, true,
                0L, -1L, setOf(localAddress)
            )
        )
        store.removeIncoming(invitationId)
        store.queue(
            control(
                room, ConferenceRoomControlKind.ADOPT_ACK, room.host, now,
                invitationId
            )
        )
    }

    suspend fun accept(invitationId: UUID) = serializedMutation {
        val now = clock.read()
        store.clockCurrent(now) ||
            throw IllegalStateException("CONFERENCE_CLOCK_ROLLBACK")
        expire(now)
        val record = store.incoming().singleOrNull { it.control.invitationId == invitationId }
        checkNotNull(record) { "CONFERENCE_INVITE_EXPIRED" }
        check(record.current(now) && record.control.kind == ConferenceRoomControlKind.INVITE &&
            store.session() == null)
        // Only one invitation may be accepted at a time; accepting the same id again is allowed.
        check(store.incoming().none { it.accepted && it.control.invitationId != invitationId }) {
            "CONFERENCE_BUSY"
        }
        check(
            record.control.snapshot!!.members.all { allowed(it.address.accountId.value) } &&
                mayReceiveInvite(record.control.sender.accountId.value)
        )
        // Repeating accept queues no second CONSENT.
        if (!record.accepted) {
            store.saveIncoming(record.copy(accepted = true))
            store.queue(
                control(
                    record.control.snapshot,
                    ConferenceRoomControlKind.CONSENT, record.control.sender, now, invitationId
                )
            )
        }
    }

    suspend fun decline(invitationId: UUID) = serializedMutation {
        val now = clock.read()
        store.clockCurrent(now) ||
            throw IllegalStateException("CONFERENCE_CLOCK_ROLLBACK")
        expire(now)
        val record = store.incoming().singleOrNull { it.control.invitationId == invitationId }
        // An unknown or expired id is a no-op.
        if (record != null) {
            store.removeIncoming(invitationId)
            // Only a declined ADOPT sends EXIT to the sender; a declined INVITE is dropped without
            // a reply.
            if (record.control.kind == ConferenceRoomControlKind.ADOPT) {
                store.queue(control(record.control.snapshot, ConferenceRoomControlKind.EXIT,
                    record.control.sender, now, invitationId, record.control.snapshot))
            }
        }
    }
}
