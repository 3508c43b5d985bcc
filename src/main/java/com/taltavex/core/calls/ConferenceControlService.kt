package com.taltavex.core.calls

import com.taltavex.core.messaging.IncomingContentControlReceiver
import com.taltavex.core.messaging.MessagingProtocolSerializer
import com.taltavex.core.messaging.RecipientE2eeSessionResolver
import com.taltavex.core.network.SecureMessageDeliveryEngine
import com.taltavex.core.protocol.CiphertextQueueDomain
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.ProtocolStateBackend
import com.taltavex.core.protocol.TransactionalE2eeOutbox
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

class ConferenceControlService(
    backend: ProtocolStateBackend,
    val localAddress: MessagingDeviceAddress,
    private val outbox: TransactionalE2eeOutbox,
    private val resolver: RecipientE2eeSessionResolver,
    private val serializer: MessagingProtocolSerializer,
    private val delivery: SecureMessageDeliveryEngine,
    private val clock: CallInvitationClock = referenceCallInvitationClock(System::currentTimeMillis),
    private val mayCommunicateWith: (String) -> Boolean = { true },
    private val mayReceiveInvite: (String) -> Boolean = { true },
    private val onWorkAvailable: () -> Unit = {},
) : IncomingContentControlReceiver, AutoCloseable {
    private val store = ConferenceControlStore(backend, localAddress)
    private val mutableState = MutableStateFlow(ConferenceControlState())
    val state: StateFlow<ConferenceControlState> = mutableState.asStateFlow()
    // Identity token: targets prepared by another service instance fail the === check in
    // startAndInvite.
    private val capabilityOwner = Any()
    private val drainMutex = Mutex()
    @Volatile private var closed = false
    @Volatile private var activated = false
    private var recoveredInterrupted = false

    // The outbox must belong to this device's conference queue and share storage with the delivery engine.
    init {
        require(outbox.domain == CiphertextQueueDomain.CONFERENCE_CONTROL && outbox.localAddress == localAddress)
        require(outbox.usesSameStorageAs(backend) && delivery.isBoundToQueue(outbox.queue()))
    }

    /** Recovers an interrupted session, cancels accepted joins, and expires stale state. */
    suspend fun activate() = serializedMutation(false) {
        // Recovery runs on the first call only; later calls just expire stale state.
        if (activated) expire(clock.read()) else {
            val now = clock.read()
            store.prune(now)
            val previous = store.session()
            if (previous != null) {
                // A session still stored at activation means the previous run stopped mid-call, so
                // it is retired as interrupted.
                retire(previous, now, interrupted = true)
                recoveredInterrupted = true
                store.error("CONFERENCE_INTERRUPTED")
            }
            // Joins accepted before activation are cancelled rather than resumed.
            store.incoming().filter { it.accepted }.forEach { cancelAcceptedJoin(it, now) }
            activated = true
            // The clock is read again so expiry sees the time after recovery work.
            expire(clock.read())
        }
    }.let { Unit }
    suspend fun refresh() { serializedMutation { expire(clock.read()) } }

    /** Resolves and freezes the peer's exact devices as a target snapshot bound to this service. */
    suspend fun prepareInvitee(peerAccountId: String): ConferenceInviteTargets {
        assertActive()
        // A peer cannot be the local account and must pass the allowed check.
        require(peerAccountId != localAddress.accountId && allowed(peerAccountId))
        return resolver.withReadyDevices(peerAccountId) { devices ->
            assertActive()
            check(store.clockCurrent(clock.read())) { "CONFERENCE_CLOCK_ROLLBACK" }
            // The device set must be non-empty, hold at most MAX_DEVICES entries with no
            // duplicates, and belong only to the peer account.
            require(devices.isNotEmpty() && devices.size <= MAX_DEVICES && devices.distinct().size == devices.size && devices.all { it.accountId == peerAccountId }) { "CONFERENCE_DEVICE_SET_INVALID" }
            // Sorting by account address, then command lane, then device id gives one canonical
            // order, so the same device set always yields the same snapshot whatever order the
            // resolver returns.
            ConferenceInviteTargets(capabilityOwner, peerAccountId, devices.sortedWith { a, b -> a.accountAddress.compareTo(b.accountAddress).takeIf { it != 0 } ?: a.commandLane.compareTo(b.commandLane).takeIf { it != 0 } ?: a.deviceId.compareTo(b.deviceId) })
        }
    }

    /** Starts the conference with a target snapshot prepared by this service. */
    suspend fun startAndInvite(anchor: ConferenceCallAnchor, targets: ConferenceInviteTargets): CallId = start(anchor, targets.also { require(it.owner === capabilityOwner) }.addresses)

    /** Starts the conference and invites a single device. */
    suspend fun startAndInvite(anchor: ConferenceCallAnchor, recipient: MessagingDeviceAddress): CallId = start(anchor, listOf(recipient))

    private companion object {
        const val MAX_DEVICES = 8
        // Milliseconds, since the default clock reads System.currentTimeMillis: 45 s.
        const val INVITATION_TTL = 45_000L
        const val CLOCK_SKEW = 30_000L
        val TERMINAL_CONTROLS = setOf(ConferenceRoomControlKind.END, ConferenceRoomControlKind.LEAVE, ConferenceRoomControlKind.DECLINE, ConferenceRoomControlKind.REMOVED)
    }

}
