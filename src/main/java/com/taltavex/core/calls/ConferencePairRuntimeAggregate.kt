package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Runs the pairwise call links of a conference (at most three at a time) and publishes their states.
 */
class ConferencePairRuntimeAggregate(
    private val localAddress: MessagingDeviceAddress,
    scope: CoroutineScope,
    private val signalMux: ConferenceCallSignalMux,
    private val sharedDelivery: DurableIncomingCallSignalDeliveryCoordinator,
    private val platformBindings: ConferencePlatformMediaBindings,
    private val terminalDispositions: CallTerminalDispositionStore,
    private val scheduleTerminalNotification: (suspend () -> Unit) -> Unit = { notification ->
        scope.launch { notification() }
    }
) {
    class Slot internal constructor(
        val callId: CallId,
        val peer: MessagingDeviceAddress,
        val mode: CallMediaMode,
        val original: Boolean,
        val outgoing: Boolean,
        val memberCurrent: () -> Boolean
    ) {
        @Volatile var assembly: LiveWebRtcCallRuntimeAssembly? = null
        @Volatile var platform: ConferencePlatformMediaBindings.Binding? = null
        @Volatile var priority: CallMediaPriorityGate.CallLease? = null
        @Volatile var terminalPriority: DurableCallTerminalPriorityCoordinator? = null
        @Volatile var registration: ConferenceCallSignalMux.Registration? = null
        @Volatile var registrationAttempted = false
        var terminalAttempt: CallTerminalCommitAttempt? = null
        val live = AtomicBoolean(true)
        val closeMutex = Mutex()
        val started = AtomicBoolean(false)
        val accepting = AtomicBoolean(false)
        var closeComplete = false
        @Volatile var failure: String? = null
        @Volatile var phase: CallPhase = CallPhase.IDLE
        @Volatile var generation = 0L
    }

    private val lock = Any()
    // This is a SupervisorJob under the scope's job: one failed child does not cancel the others,
    // and cancelling the scope cancels this work.
    internal val job: CompletableJob = SupervisorJob(scope.coroutineContext[Job])
    private val workScope = CoroutineScope(scope.coroutineContext + job)
    // Insertion order fixes the order of the published states.
    private val slots = LinkedHashMap<CallId, Slot>()
    private val knownIds = HashSet<CallId>()
    private val failedRoutes = LinkedHashMap<CallId, ConferencePairRuntimeState>()
    private var closed = false
    private val mutableStates = MutableStateFlow<List<ConferencePairRuntimeState>>(emptyList())
    val states: StateFlow<List<ConferencePairRuntimeState>> = mutableStates.asStateFlow()

    init {
        // Terminal dispositions are keyed by device, so the store must belong to this local
        // address.
        require(terminalDispositions.localAddress == localAddress)
        // Polls the pair runtimes and republishes their states.
        workScope.launch { while (true) { refreshStates(); delay(150) } }
    }

    fun contains(callId: CallId) = synchronized(lock) { slots[callId]?.live?.get() == true }

    // Also includes failed routes, which no longer have a slot.
    fun callIds() = synchronized(lock) { slots.keys.toSet() + failedRoutes.keys }

    /**
     * Adopts an already running one-to-one call as the original pair.
     * The call must be unchanged across both snapshots, match the expected generation, call id, media mode and peer,
     * be active, and have a committed terminal binding whose only eligible sender is the peer; otherwise this throws
     * without reserving a slot.
     */
    suspend fun adoptOriginal(callId: CallId, peer: MessagingDeviceAddress, mediaMode: CallMediaMode, assembly: LiveWebRtcCallRuntimeAssembly, expectedGeneration: Long, memberCurrent: () -> Boolean = { true }) {
        // The terminal binding is read between two snapshots, so equal snapshots mean the binding
        // belongs to the same unchanged call.
        val before = assembly.runtime.actualCallControlSnapshot()
        val binding = assembly.runtime.terminalControlBinding()
        val after = assembly.runtime.actualCallControlSnapshot()
        check(
            before == after &&
                before.callGeneration == expectedGeneration &&
                before.state.callId == callId &&
                before.state.phase == CallPhase.ACTIVE &&
                before.state.mediaMode == mediaMode &&
                before.state.peerAccountId == peer.accountId &&
                binding?.callId == callId &&
                !binding.pendingCommit &&
                binding.eligibleSenders == setOf(peer)
        ) { "CONFERENCE_ANCHOR_STALE" }
        // The slot is reserved only after every check passes. Its generation is the expected one,
        // and refresh never overwrites it.
        reserve(callId, peer, mediaMode, original = true, outgoing = false, memberCurrent).also {
            it.assembly = assembly; it.generation = expectedGeneration; it.phase = CallPhase.ACTIVE
        }
        publish()
    }

    suspend fun addPair(callId: CallId, peer: MessagingDeviceAddress, mediaMode: CallMediaMode, outgoing: Boolean, memberCurrent: () -> Boolean, factory: suspend (CoroutineScope) -> LiveWebRtcCallRuntimeAssembly) {
        val slot = reserve(callId, peer, mediaMode, original = false, outgoing = outgoing, memberCurrent)
        try {
            val assembly = factory(workScope); slot.assembly = assembly
            // The factory suspends, so membership may have changed meanwhile. It is checked again
            // after registration for the same reason.
            check(isCurrent(slot)) { "CONFERENCE_MEMBERSHIP_STALE" }
            slot.platform = platformBindings.bindChild(checkNotNull(assembly.mediaPresentation))
            val terminalPriority = checkNotNull(assembly.sharedTerminalPriority)
            slot.terminalPriority = terminalPriority(sharedDelivery)
            // Set before registering, so that a registration that throws part way is still
            // unregistered in the catch block.
            slot.registrationAttempted = true
            slot.registration = signalMux.registerHandler(callId, peer, assembly.incomingSignalHandler) {
                isCurrent(slot)
            }
            check(isCurrent(slot)) { "CONFERENCE_MEMBERSHIP_STALE" }
            publish()
        } catch (exception: Throwable) {
            // Clearing live first makes the registration predicate and isCurrent reject this slot
            // during cleanup.
            slot.failure = "CONFERENCE_LINK_CONSTRUCTION_FAILED"; slot.live.set(false)
            withContext(NonCancellable) {
                if (slot.registrationAttempted) signalMux.unregisterAwait(slot.registration, slot.callId)
                slot.registration = null; slot.registrationAttempted = false; slot.terminalPriority = null
                scheduleTerminalNotification {
                    publishPairLocalTerminal(
                        callId = callId,
                        remoteAddress = peer,
                        terminal = callId in terminalDispositions.localFacts(peer.deviceId),
                        outgoing = slot.outgoing,
                        outcomeResolved = slot.outgoing,
                        resolveOutgoing = { terminalDispositions.resolve(callId, peer.deviceId) },
                        requestTerminal = {
                            terminalDispositions.requestTerminal(
                                callId, peer.deviceId, if (slot.outgoing) "cancelled" else "declined")
                        },
                        markNotified = { terminalDispositions.markNotified(callId, peer.deviceId) })
                }
                // If ending the runtime fails, the id is kept as a failed route: phase ENDED, not
                // original, ended. The first line of the stack trace is cut to its first
                // whitespace-free token, and the rest of the trace is kept.
                runCatching {
                    LiveWebRtcCallRuntime.endCallForRuntimeOwnerReplacement(
                        assembly = slot.assembly, callId = callId,
                        direction = if (slot.outgoing) CallDirection.OUTGOING else CallDirection.INCOMING,
                        peerAccountId = peer.accountId, peerDeviceId = peer.deviceId, mediaMode = mediaMode, reason = "REMOTE_ENDED")
                }.onFailure({ knownIds.add(callId); slot.assembly = null;
                            failedRoutes[callId] = ConferencePairRuntimeState(callId, peer, mediaMode, CallPhase.ENDED, false, true,
                                android.util.Log.getStackTraceString(it).replaceFirst("(?m)^(\\S+).*$".toRegex(), "$1"))
                            }, { slot.assembly = null; knownIds.add(callId) })
                slot.platform?.close()
                slot.closeComplete = true
                slot.live.set(false); synchronized(lock) { slots.remove(callId) }
            }
            // Cleanup runs in full before the original exception is rethrown.
            throw exception
        }
    }

    // The started flag makes this launch at most once per pair. The result is true only when this
    // call launched it.
    fun startOutgoing(callId: CallId) =
        synchronized(lock) { slots[callId] }
            ?.takeIf { !it.original && it.outgoing && isCurrent(it) && it.started.compareAndSet(false, true) }
            ?.also {
                workScope.launch { it.priority?.acquireForeground(); it.assembly?.runtime?.startOutgoingCall(it.callId) }
            } != null

    internal fun scheduleAccept(slot: Slot) {
        // The accepting flag ensures accept is launched at most once per incoming pair.
        if (!slot.original && !slot.outgoing && slot.accepting.compareAndSet(false, true)) {
            workScope.launch {
                slot.priority?.acquireForeground()
                slot.assembly?.runtime?.acceptIncomingCall(slot.callId)
            }
        }
    }

    fun mediaHandle(callId: CallId) =
        synchronized(lock) { slots[callId] }?.takeIf { isCurrent(it) }?.assembly?.mediaPresentation?.capture(callId)

    suspend fun drainTerminalPriority(limit: Int = 100) {
        // The limit is passed to each pair's drain and must be between 1 and 500.
        require(limit in 1..500)
        synchronized(lock) { slots.values.filter { !it.original && it.live.get() } }
            .forEach { slot ->
                if (!isCurrent(slot)) return@forEach
                val terminalPriority = slot.terminalPriority ?: return@forEach
                terminalPriority.drain(limit)
            }
    }

    suspend fun removePair(callId: CallId, endOriginal: Boolean = true) {
        val slot = synchronized(lock) {
            failedRoutes.remove(callId)
            slots[callId]
        } ?: run {
            publish()
            return
        }
        removeSlot(slot, endOriginal)
    }

    // Live is cleared and the platform binding closed before taking the close mutex, so the pair
    // stops counting as current and is published as ended at once.
    private suspend fun removeSlot(slot: Slot, endOriginal: Boolean) {
        slot.live.set(false)
        slot.platform?.close()
        publish()
        withContext(NonCancellable) {
            slot.closeMutex.withLock {
                // removePair, shutdown and the refresh loop may all reach here. Only the first
                // call that completes does the teardown.
                if (slot.closeComplete) return@withLock
                slot.assembly?.participant?.close()
                // These errors leave closeComplete false and the slot in the map, so a later
                // removePair or shutdown runs the teardown again. The refresh loop skips it,
                // because it is no longer live.
                when (slot.assembly?.let(LiveWebRtcCallRuntime::terminalCommitAttempt)) {
                    is CallTerminalCommitAttempt.Accepted -> Unit
                    is CallTerminalCommitAttempt.Pending, is CallTerminalCommitAttempt.Unknown ->
                        error(CallRuntimeFailures.PEER_LINK_TERMINAL_UNKNOWN)
                    is CallTerminalCommitAttempt.Rejected -> {
                        // Stored on the slot so the next published state carries the reason.
                        slot.failure = CallRuntimeFailures.PEER_LINK_TERMINAL_REJECTED; error(slot.failure!!)
                    }
                    is CallTerminalCommitAttempt.AlreadyResolved -> {
                        slot.failure = CallRuntimeFailures.CONFLICT_402; error(slot.failure!!)
                    }
                    null -> Unit
                }
                // Any exception from closing media is replaced by PEER_LINK_MEDIA_CLOSE.
                val mediaError = runCatching { slot.assembly?.close() }.exceptionOrNull()
                if (mediaError != null) error(CallRuntimeFailures.PEER_LINK_MEDIA_CLOSE)
                if (slot.registrationAttempted) signalMux.unregisterAwait(slot.registration, slot.callId)
                slot.registration = null
                slot.registrationAttempted = false
                slot.terminalPriority = null
                scheduleTerminalNotification {
                    publishPairLocalTerminal(
                        callId = slot.callId,
                        remoteAddress = slot.peer,
                        terminal = slot.callId in terminalDispositions.localFacts(slot.peer.deviceId),
                        outgoing = slot.outgoing,
                        outcomeResolved = slot.outgoing,
                        resolveOutgoing = {
                            terminalDispositions.resolve(slot.callId, slot.peer.deviceId)
                        },
                        requestTerminal = {
                            terminalDispositions.requestTerminal(
                                slot.callId, slot.peer.deviceId, if (slot.outgoing) "cancelled" else "declined")
                        },
                        markNotified = { terminalDispositions.markNotified(slot.callId, slot.peer.deviceId) }
                    )
                }
                // When endOriginal is false, the runtime's call is left running, whichever kind of
                // pair this is.
                if (endOriginal) LiveWebRtcCallRuntime.endCallForRuntimeOwnerReplacement(
                    assembly = slot.assembly,
                    callId = slot.callId, direction = if (slot.outgoing) CallDirection.OUTGOING else CallDirection.INCOMING,
                    peerAccountId = slot.peer.accountId, peerDeviceId = slot.peer.deviceId, mediaMode = slot.mode,
                    reason = "REMOTE_ENDED"
                )
                slot.assembly = null
                slot.closeComplete = true
                // The call id stays known so it cannot be reserved again.
                knownIds.add(slot.callId)
                // The two-argument remove only takes this slot out if it is still the one mapped
                // to the id.
                synchronized(lock) { slots.remove(slot.callId, slot) }
            }
        }
    }

    suspend fun shutdown(endOriginal: Boolean = false) {
        // Setting closed first makes reserve refuse new pairs, isCurrent return false and the
        // refresh loop stop.
        val copy = synchronized(lock) { closed = true; slots.values.toList() }
        copy.forEach {
            it.live.set(false)
            it.platform?.close()
        }
        // Every slot is torn down even if some fail. Only the first failure is rethrown.
        var failure: Throwable? = null
        withContext(NonCancellable) {
            copy.forEach { slot ->
                runCatching { removeSlot(slot, endOriginal) }
                    .onFailure { exception -> if (failure == null) failure = exception }
            }
        }
        failure?.let { exception -> throw exception }
    }

    private fun reserve(callId: CallId, peer: MessagingDeviceAddress, mode: CallMediaMode, original: Boolean, outgoing: Boolean, memberCurrent: () -> Boolean): Slot {
        require(peer.accountId != localAddress.accountId)
        // A membership check that throws counts as stale. It runs outside the lock because it is
        // caller code.
        check(runCatching(memberCurrent).getOrDefault(false)) { "CONFERENCE_MEMBERSHIP_STALE" }
        synchronized(lock) {
            // Call ids are never released, so one aggregate accepts at most 8192 reservations over
            // its life and never reuses an id, even after removal. Every failed condition reports
            // the same message.
            check(!closed && callId !in knownIds && slots.size < 3 && knownIds.size < 8192) { "CONFERENCE_LINK_ALREADY_KNOWN" }
            return Slot(callId, peer, mode, original, outgoing, memberCurrent).also { slots[callId] = it; knownIds.add(callId) }
        }
    }

    private fun isCurrent(slot: Slot): Boolean {
        if (!slot.live.get() || !runCatching(slot.memberCurrent).getOrDefault(false)) return false
        // Checked again under the lock, by identity, so a slot already removed from the map is not
        // current even while its own flag still reads live.
        return synchronized(lock) { !closed && slots[slot.callId] === slot && slot.live.get() }
    }

    /**
     * Removes non-original pairs that are no longer current and copies the phase and generation of the
     * remaining pairs from their runtimes.
     */
    private suspend fun refreshStates() {
        val copy = synchronized(lock) { if (closed) return; slots.values.toList() }
        copy.forEach { slot ->
            if (!slot.live.get()) return@forEach
            // A stale non-original pair is removed in the background. A stale original pair stays
            // until removePair or shutdown.
            if (!isCurrent(slot)) {
                if (!slot.original) {
                    slot.platform?.close()
                    workScope.launch {
                        // Skipped once closed, because shutdown then tears down every slot itself.
                        if (!synchronized(lock) { closed }) runCatching { removeSlot(slot, true) }
                    }
                }
                return@forEach
            }
            val snapshot = slot.assembly?.runtime?.actualCallControlSnapshot() ?: return@forEach
            // A snapshot for a different call id is ignored, and the slot keeps its previous
            // phase.
            if (snapshot.state.callId != slot.callId) return@forEach
            slot.phase = snapshot.state.phase
            // The adopted original keeps the generation it was adopted with.
            if (!slot.original) slot.generation = snapshot.callGeneration
        }
        publish()
    }

    private fun publish() = synchronized(lock) {
        val current = slots.values.map {
            ConferencePairRuntimeState(it.callId, it.peer, it.mode, it.phase, it.original, !it.live.get(), it.failure)
        }
        // Failed routes whose id still has a slot are left out, so no id appears twice. A pair is
        // marked ended whenever it is not live.
        mutableStates.value = current + failedRoutes.filterKeys { it !in slots }.values
    }
}
