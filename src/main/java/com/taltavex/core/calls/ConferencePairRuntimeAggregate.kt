/*
 * Runs up to three pairwise call links of a conference, one Slot each, and publishes a list of
 * their states. A link enters through reserve, called by adoptOriginal or addPair, which check the
 * id, the cap and membership under one lock. Incoming links are then accepted through
 * scheduleAccept; outgoing links are started once through startOutgoing. Both rerun isCurrent
 * after every suspending step and cancel the staged preparation if the slot went stale. Removal
 * marks the slot not live, then tears it down under its close mutex. A 150 ms poll, and each state
 * change, rebuild the published list from the slots plus recorded failed routes.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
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
    // Per-link record shared by the signal handler, the start and accept coroutines, the poller
    // and teardown, hence the volatile and atomic fields.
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
        /**
         * Set just before signal registration, so a construction failure after this point is
         * cleaned up through full slot removal rather than a bare assembly shutdown.
         */
        @Volatile var registrationAttempted = false
        /**
         * Kept across failed teardowns so a retry commits the same attempt instead of beginning a
         * new one; cleared once the commit succeeds.
         */
        var terminalAttempt: CallTerminalCommitAttempt? = null
        /**
         * Cleared when removal or construction failure begins; isCurrent fails from then on, and
         * publish reports the negation of this flag.
         */
        val live = AtomicBoolean(true)
        /**
         * Serializes teardown when the poller, removePair and shutdown reach the same slot.
         */
        val closeMutex = Mutex()
        /**
         * Compare-and-set guard so an outgoing link is launched at most once, even if that launch
         * later fails.
         */
        val started = AtomicBoolean(false)
        /**
         * Allows one accept coroutine at a time; it is reset when that coroutine ends, so a later
         * signal can try again.
         */
        val accepting = AtomicBoolean(false)
        /**
         * Written and read under closeMutex in tearDownSlot; set only by an error-free teardown,
         * which makes later teardowns no-ops.
         */
        var closeComplete = false
        @Volatile var failure: String? = null
        @Volatile var phase: CallPhase = CallPhase.IDLE
        /**
         * The adopted original keeps the generation it was adopted with; other slots take theirs
         * from runtime snapshots.
         */
        @Volatile var generation = 0L
    }

    // Guards slots, knownIds, failedRoutes and closed, and serializes publishing.
    private val lock = Any()
    // Child of the caller's job; as a supervisor, one failing link coroutine does not cancel the
    // others. shutdown cancels it.
    internal val job: CompletableJob = SupervisorJob(scope.coroutineContext[Job])
    private val workScope = CoroutineScope(scope.coroutineContext + job)
    // Insertion order is reservation order, so the published list keeps that order.
    private val slots = LinkedHashMap<CallId, Slot>()
    // Every id ever reserved; a removed link's id stays here, so it cannot be reserved again. The
    // one exception is the clean pre-registration failure path.
    private val knownIds = HashSet<CallId>()
    // Terminated states of links whose construction failed after registration; they remain listed
    // until removePair or shutdown.
    private val failedRoutes = LinkedHashMap<CallId, ConferencePairRuntimeState>()
    private var closed = false
    private val mutableStates = MutableStateFlow<List<ConferencePairRuntimeState>>(emptyList())
    val states: StateFlow<List<ConferencePairRuntimeState>> = mutableStates.asStateFlow()

    init {
        // The disposition store must belong to the same local device, since terminal commits are
        // made in its name.
        require(terminalDispositions.localAddress == localAddress)
        // Polls the pair runtimes and republishes their states.
        workScope.launch { while (true) { refreshStates(); delay(150) } }
    }

    // False for failed routes and for slots being torn down, even though callIds still lists them.
    fun contains(callId: CallId) = synchronized(lock) { slots[callId]?.live?.get() == true }

    fun callIds() = synchronized(lock) { slots.keys.toSet() + failedRoutes.keys }

    /**
     * Adopts an already running one-to-one call as the original pair.
     * The call must be unchanged across both snapshots, match the expected generation, call id, media mode and peer,
     * be active, and have a committed terminal binding whose only eligible sender is the peer; otherwise this throws
     * without reserving a slot.
     */
    suspend fun adoptOriginal(callId: CallId, peer: MessagingDeviceAddress, mediaMode: CallMediaMode, assembly: LiveWebRtcCallRuntimeAssembly, expectedGeneration: Long, memberCurrent: () -> Boolean = { true }) {
        // Two snapshots around the binding read; their equality shows the call did not change
        // between the three reads.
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
        // The slot is reserved only after every check passes, so a stale anchor leaves no trace.
        reserve(callId, peer, mediaMode, original = true, outgoing = false, memberCurrent).also {
            it.assembly = assembly; it.generation = expectedGeneration; it.phase = CallPhase.ACTIVE
        }
        publish()
    }

    // Reserves first, so the three-slot cap and id uniqueness are enforced before the factory
    // spends any work; the factory gets workScope so its coroutines fall under job.
    suspend fun addPair(callId: CallId, peer: MessagingDeviceAddress, mediaMode: CallMediaMode, outgoing: Boolean, memberCurrent: () -> Boolean, factory: suspend (CoroutineScope) -> LiveWebRtcCallRuntimeAssembly) {
        val slot = reserve(callId, peer, mediaMode, original = false, outgoing = outgoing, memberCurrent)
        try {
            val assembly = factory(workScope); slot.assembly = assembly
            // Membership is checked again because the factory may have suspended for a long time.
            check(isCurrent(slot)) { "CONFERENCE_MEMBERSHIP_STALE" }
            // A missing media presentation throws here and takes the failure path below, as does a
            // missing terminal priority.
            slot.platform = platformBindings.bindChild(checkNotNull(assembly.mediaPresentation))
            val terminalPriority = checkNotNull(assembly.sharedTerminalPriority)
            slot.terminalPriority = terminalPriority(sharedDelivery)
            // Marked before registerHandler, so a throw from registration itself still leads to
            // removeSlot.
            slot.registrationAttempted = true
            // Stale slots get their signals dropped as terminal; a delivered signal may ring an
            // incoming link, so accept is scheduled afterwards. scheduleAccept ignores outgoing
            // links.
            slot.registration = signalMux.registerHandler(callId, peer, object : DurableIncomingCallSignalHandler {
                override suspend fun handle(signal: DurableIncomingCallSignal): DurableCallSignalHandlingResult {
                    if (!isCurrent(slot)) {
                        return DurableCallSignalHandlingResult.TerminalDrop("CONFERENCE_MEMBERSHIP_STALE")
                    }
                    val result = assembly.signalHandler.handle(signal)
                    if (isCurrent(slot)) scheduleAccept(slot)
                    return result
                }
            }) {
                // The slot's currency check, passed to the mux as a predicate.
                isCurrent(slot)
            }
            check(isCurrent(slot)) { "CONFERENCE_MEMBERSHIP_STALE" }
            publish()
        } catch (exception: Throwable) {
            slot.failure = "CONFERENCE_LINK_CONSTRUCTION_FAILED"; slot.live.set(false)
            withContext(NonCancellable) {
                finishFailedAddPair(slot, exception, callId.value, peer, mediaMode)
            }
            throw exception
        }
    }

    // Returns true only when a start was launched. It returns false for unknown, original,
    // incoming or stale slots and for a second call on the same slot.
    fun startOutgoing(callId: CallId) =
        synchronized(lock) { slots[callId] }
            ?.takeIf { !it.original && it.outgoing && isCurrent(it) && it.started.compareAndSet(false, true) }
            ?.also {
                workScope.launch {
                    try {
                        startCall(it)
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (_: Exception) {
                        it.failure = "CONFERENCE_LINK_START_FAILED"
                    } finally {
                        // States are refreshed on every exit path, including failures and early returns.
                        refreshStates()
                    }
                }
            } != null

    // Only non-original incoming slots qualify; the flag keeps repeated signals from stacking
    // accepts.
    internal fun scheduleAccept(slot: Slot) {
        if (!slot.original && !slot.outgoing && slot.accepting.compareAndSet(false, true)) {
            workScope.launch {
                try {
                    // A slot with no assembly yet throws here and is marked
                    // CONFERENCE_LINK_ACCEPT_FAILED.
                    val assembly = checkNotNull(slot.assembly)
                    val snapshot = assembly.runtime.actualCallControlSnapshot()
                    // Accepts only while the runtime shows this very call ringing; once it is
                    // ACTIVE, further signals return here without acting.
                    if (!isCurrent(slot) || snapshot.state.callId != slot.callId || snapshot.state.phase != CallPhase.INCOMING_RINGING) return@launch
                    // Passes the snapshot generation so the runtime can refuse if the call changed
                    // after the snapshot.
                    val preparation = assembly.runtime.beginAcceptIncomingIfCurrent(
                        slot.callId,
                        snapshot.callGeneration,
                    )
                    val loaded = preparation.load()
                    // Both the slot and the loaded preparation must still be current, or the
                    // preparation is cancelled.
                    if (!isCurrent(slot) || !loaded.isCurrent()) {
                        loaded.cancel()
                        return@launch
                    }
                    // The lease is stored on the slot so teardown closes it if the link is removed
                    // later.
                    val explicitHandle = ProcessCallMediaPriority.gate.acquireCall(slot)
                    slot.priority = explicitHandle
                    if (!isCurrent(slot)) {
                        loaded.cancel()
                        explicitHandle.close()
                        return@launch
                    }
                    // Completion runs with the lease's context element installed.
                    val result = withContext(explicitHandle.contextElement()) {
                        scheduleAcceptResult(loaded, slot)
                    }
                    // A null result, meaning the slot went stale during prepare, or a success
                    // leaves failure unchanged.
                    if (result is IncomingCallLocalControlResult.Failed) slot.failure = result.code
                    if (result is IncomingCallLocalControlResult.Rejected) slot.failure = result.code
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    slot.failure = "CONFERENCE_LINK_ACCEPT_FAILED"
                } finally {
                    slot.accepting.set(false)
                    refreshStates()
                }
            }
        }
    }

    /**
     * Prepares the accept operation and completes it, or cancels it and yields null
     * when the slot is no longer current.
     */
    private suspend fun scheduleAcceptResult(
        preparation: LoadedCallPreparation<IncomingCallLocalControlResult>,
        slot: Slot,
    ): IncomingCallLocalControlResult? {
        val prepared = preparation.prepare()
        if (!isCurrent(slot)) {
            prepared.cancel()
            return null
        }
        return prepared.complete()
    }

    // Outgoing counterpart of the accept flow: load, recheck, take the priority lease, recheck,
    // then prepare and complete under the lease.
    private suspend fun startCall(slot: Slot) {
        val runtime = checkNotNull(slot.assembly).runtime
        val preparation = runtime.beginStartOutgoing(slot.peer.accountId.value, slot.mode)
        val prepared = preparation.load()
        if (!isCurrent(slot)) {
            prepared.cancel()
            return
        }
        if (!prepared.isCurrent()) {
            prepared.cancel()
            return
        }
        val priority = ProcessCallMediaPriority.gate.acquireCall(slot)
        slot.priority = priority
        if (!isCurrent(slot)) {
            prepared.cancel()
            priority.close()
            return
        }
        val result = withContext(priority.contextElement()) {
            startOutgoingResult(prepared, slot)
        }
        // A null result from startOutgoingResult falls to the else branch and is recorded as
        // CONFERENCE_LINK_START_STALE.
        if (result !is OutgoingCallStartResult.Started) {
            slot.failure = when (result) {
                is OutgoingCallStartResult.Failed -> result.code
                is OutgoingCallStartResult.Rejected -> result.code
                else -> "CONFERENCE_LINK_START_STALE"
            }
        }
    }

    private suspend fun startOutgoingResult(
        loaded: LoadedCallPreparation<OutgoingCallStartResult>,
        slot: Slot,
    ): OutgoingCallStartResult? {
        val prepared = loaded.prepare()
        if (!isCurrent(slot)) {
            prepared.cancel()
            return null
        }
        return prepared.complete()
    }

    // Null when the slot is missing or stale, or has no assembly or presentation.
    fun mediaHandle(callId: CallId) =
        synchronized(lock) { slots[callId] }?.takeIf { isCurrent(it) }?.assembly?.mediaPresentation?.capture(callId)

    // The slot list is copied under the lock so draining suspends outside it. Originals are
    // skipped and never get a terminal priority, and each remaining current slot drains up to
    // limit.
    suspend fun drainTerminalPriority(limit: Int = 100) {
        require(limit in 1..500)
        synchronized(lock) { slots.values.filter { !it.original && it.live.get() } }
            .forEach { slot ->
                if (!isCurrent(slot)) return@forEach
                val terminalPriority = slot.terminalPriority ?: return@forEach
                terminalPriority.drain(limit)
            }
    }

    // Any failed route for the id is dropped even when no slot exists, and the publish makes that
    // visible.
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

    // Marks the slot not live first, so handlers and pending start or accept steps stop. Media is
    // released and the state published before the slower, non-cancellable teardown.
    private suspend fun removeSlot(slot: Slot, endOriginal: Boolean) {
        slot.live.set(false)
        slot.platform?.close()
        publish()
        withContext(NonCancellable) {
            tearDownSlot(slot, endOriginal)
        }
    }

    /**
     * Tears down a conference slot under its close mutex, keeping the first failure and
     * rethrowing it once the slot state has been published.
     */
    private suspend fun tearDownSlot(slot: Slot, endOriginal: Boolean) {
        slot.closeMutex.withLock {
            if (slot.closeComplete) return@withLock
            var failure: Throwable? = null
            // An original left running skips the terminal commit; otherwise an attempt from an
            // earlier failed teardown is reused.
            val terminal = if (slot.original && !endOriginal) null else runCatching {
                slot.terminalAttempt
                    ?: terminalDispositions.beginTerminalCommit(slot.peer, slot.callId).also {
                        slot.terminalAttempt = it
                    }
            }.onFailure { failure = it }.getOrNull()
            try {
                // An ended original is retired from the mux; other slots close their registration,
                // which is null if registration never happened.
                if (slot.original && endOriginal) {
                    signalMux.retireOriginal(slot.callId, slot.peer)
                } else {
                    slot.registration?.close()
                }
            } catch (problem: Throwable) {
                failure = failure ?: problem
            }
            terminal?.let { attempt ->
                try {
                    terminalDispositions.commitTerminal(attempt)
                    slot.terminalAttempt = null
                } catch (problem: Throwable) {
                    failure = failure ?: problem
                }
            }
            try {
                val assembly = slot.assembly
                if (assembly != null) {
                    // Child links are shut down fully; the original is only hung up when
                    // endOriginal is set. The peer notification goes through
                    // scheduleTerminalNotification, whose default launches in the outer scope, so
                    // cancelling job does not stop it.
                    if (!slot.original) {
                        assembly.shutdown()
                    } else if (endOriginal) {
                        val outcome = assembly.runtime.prepareHangupIfCurrent(slot.callId, slot.generation)
                        scheduleTerminalNotification {
                            outcome.notifyPeer()
                        }
                    }
                }
            } catch (problem: Throwable) {
                failure = failure ?: problem
            } finally {
                // The priority lease is released whether or not the steps above threw.
                slot.priority?.close()
            }
            // Only an error-free teardown removes the slot, and only if the map still holds this
            // same object. On failure the slot stays listed as ended with
            // CONFERENCE_LINK_TEARDOWN_FAILED and can be torn down again.
            if (failure == null) {
                slot.closeComplete = true
                synchronized(lock) { if (slots[slot.callId] === slot) slots.remove(slot.callId) }
            } else {
                slot.failure = "CONFERENCE_LINK_TEARDOWN_FAILED"
            }
            publish()
            // Only the first failure is thrown, after the state has been published.
            failure?.let { throw it }
        }
    }

    private suspend fun finishFailedAddPair(
        slot: Slot,
        failure: Throwable,
        callId: String,
        peer: MessagingDeviceAddress,
        mediaMode: CallMediaMode,
    ) {
        slot.platform?.close()
        // The link failed before registration, so only the assembly needs shutting down.
        if (!slot.registrationAttempted) {
            var cleanup: Throwable? = null
            // Two shutdown attempts; only the outcome of the last one is kept.
            repeat(2) {
                cleanup = runCatching { slot.assembly?.shutdown() }.exceptionOrNull()
            }
            // A clean shutdown also forgets the id, so the same call id can be reserved again.
            if (cleanup == null) {
                synchronized(lock) {
                    if (slots[CallId(callId)] === slot) {
                        slots.remove(CallId(callId))
                        knownIds.remove(CallId(callId))
                    }
                }
            } else {
                // Cleanup failed: the slot stays listed as terminated and not live, and the
                // cleanup error is attached to the construction failure.
                slot.phase = CallPhase.TERMINATED
                failure.addSuppressed(checkNotNull(cleanup))
            }
            publish()
            return
        }
        // After registration, a full removal that leaves no original running; its error is
        // attached unless it is the construction failure itself.
        runCatching { removeSlot(slot, false) }.onFailure {
            if (it !== failure) failure.addSuppressed(it)
        }
        synchronized(lock) {
            // While a failed teardown leaves the slot in the map, publish lists the slot and hides
            // this route.
            failedRoutes[CallId(callId)] =
                ConferencePairRuntimeState(
                    CallId(callId),
                    peer,
                    mediaMode,
                    CallPhase.TERMINATED,
                    false,
                    true,
                    slot.failure,
                )
        }
        publish()
    }

    suspend fun shutdown(endOriginal: Boolean = false) {
        // Setting closed first makes reserve and isCurrent reject and stops refreshStates from
        // publishing.
        val copy = synchronized(lock) { closed = true; slots.values.toList() }
        copy.forEach {
            it.live.set(false)
            it.platform?.close()
        }
        var failure: Throwable? = null
        withContext(NonCancellable) {
            copy.forEach { slot ->
                var localFailure: Throwable? = null
                // Up to two removal attempts per slot; the outcome of the last attempt is kept.
                repeat(2) {
                    // A second attempt runs only if the first did not complete; localFailure holds
                    // the result of the last attempt that ran.
                    if (!slot.closeComplete) {
                        localFailure = runCatching {
                            removeSlot(slot, endOriginal)
                        }.exceptionOrNull()
                    }
                }
                localFailure?.let { cause -> failure = failure ?: cause }
            }

            // Cancels the poller and any launched start, accept or removal coroutines, and waits
            // for them, after teardown.
            job.cancelAndJoin()
            // Only slots whose teardown failed remain in the final published list.
            synchronized(lock) { failedRoutes.clear() }
            publish()
        }
        failure?.let { exception -> throw exception }
    }

    private fun reserve(callId: CallId, peer: MessagingDeviceAddress, mode: CallMediaMode, original: Boolean, outgoing: Boolean, memberCurrent: () -> Boolean): Slot {
        require(peer.accountId != localAddress.accountId)
        // A throwing membership predicate counts as not a member.
        check(runCatching(memberCurrent).getOrDefault(false)) { "CONFERENCE_MEMBERSHIP_STALE" }
        synchronized(lock) {
            // The cap counts the original. Example: with the original and two added links, a
            // fourth reserve fails with CONFERENCE_LINK_ALREADY_KNOWN even for a new id.
            check(!closed && callId !in knownIds && slots.size < 3 && knownIds.size < 8192) { "CONFERENCE_LINK_ALREADY_KNOWN" }
            return Slot(callId, peer, mode, original, outgoing, memberCurrent).also { slots[callId] = it; knownIds.add(callId) }
        }
    }

    private fun isCurrent(slot: Slot): Boolean {
        // The membership predicate runs outside the lock; liveness is read again under the lock
        // along with closed and slot identity.
        if (!slot.live.get() || !runCatching(slot.memberCurrent).getOrDefault(false)) return false
        return synchronized(lock) { !closed && slots[slot.callId] === slot && slot.live.get() }
    }

    /**
     * Removes non-original pairs that are no longer current and copies the phase and generation of the
     * remaining pairs from their runtimes.
     */
    private suspend fun refreshStates() {
        // Once closed, returns without publishing.
        val copy = synchronized(lock) { if (closed) return; slots.values.toList() }
        copy.forEach { slot ->
            if (!slot.live.get()) return@forEach
            if (!isCurrent(slot)) {
                // Stale child links are released at once and removed in the background; stale
                // originals are only skipped. A duplicate launch from a later poll waits on
                // closeMutex, then returns, since teardown is already complete.
                if (!slot.original) {
                    slot.platform?.close()
                    workScope.launch {
                        if (!synchronized(lock) { closed }) runCatching { removeSlot(slot, true) }
                    }
                }
                return@forEach
            }
            val snapshot = slot.assembly?.runtime?.actualCallControlSnapshot() ?: return@forEach
            // A snapshot belonging to another call is ignored, so the last known phase stays.
            if (snapshot.state.callId != slot.callId) return@forEach
            slot.phase = snapshot.state.phase
            // The adopted original keeps the generation it was adopted with.
            if (!slot.original) slot.generation = snapshot.callGeneration
        }
        publish()
    }

    // Live and ended slots come first in reservation order, then failed routes whose id has no
    // slot.
    private fun publish() = synchronized(lock) {
        val current = slots.values.map {
            ConferencePairRuntimeState(it.callId, it.peer, it.mode, it.phase, it.original, !it.live.get(), it.failure)
        }
        mutableStates.value = current + failedRoutes.filterKeys { it !in slots }.values
    }
}
