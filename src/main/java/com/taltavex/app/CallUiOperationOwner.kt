/*
 * Turns one call runtime port at a time into a published CallUiSnapshot and carries out the UI's
 * call commands. Each port from the flow becomes a Binding with its own child scope and action
 * controller; a new identity retires the old binding and resets the snapshot. Each command names
 * the identity it targets and is dropped when that identity is not current. Start and accept run
 * as exclusive fenced actions, reject and hangup commit by invalidating the current fence, and
 * reset runs unfenced. Polling runs only while observe handles are open, and close is final.
 */
package com.taltavex.app

import com.taltavex.core.calls.CallCoordinatorEventResult
import com.taltavex.core.calls.CallControlSnapshot
import com.taltavex.core.calls.CallId
import com.taltavex.core.calls.CallMediaMode
import com.taltavex.core.calls.CallPhase
import com.taltavex.core.calls.CallState
import com.taltavex.core.calls.IncomingCallLocalControlResult
import com.taltavex.core.calls.OutgoingCallStartResult
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Binds one or no call-control runtime to a reference-equality identity and owns mutation capability.
 *
 * While observed, an active owner polls its current coordinator snapshot every 250 ms.
 */
internal class CallUiOperationOwner(
    runtimePorts: StateFlow<CallUiRuntimePort?>,
    context: CoroutineContext = Dispatchers.Main.immediate,
) : AutoCloseable {
    /**
     * Tags every coroutine this owner starts with its token, so awaitClosed can tell when it is
     * called from inside that work.
     */
    private class OwnerWork(val owner: Any) : AbstractCoroutineContextElement(Key) {
        companion object Key : CoroutineContext.Key<OwnerWork>
    }

    /**
     * Holds one bound port together with the scope and controller that end with it. It is compared
     * by reference to decide whether a result still belongs to the current port.
     */
    private class Binding(
        val port: CallUiRuntimePort,
        val scope: CoroutineScope,
    ) {
        /**
         * The single polling job for this binding, or null while no observer is attached.
         */
        var poll: Job? = null
        /**
         * Assigned right after construction, because the busy callback must capture the binding
         * itself.
         */
        lateinit var actions: CallUiActionController
    }

    /** Identity lifetime lock only; lifecycle and cancellation never run inside it. */
    private val lock = Any()
    private val ownerToken = Any()
    /**
     * Becomes a child of any Job in the given context. Because it is a supervisor, a failed child
     * cancels neither its siblings nor the owner.
     */
    private val job = SupervisorJob(context[Job])
    private val scope = CoroutineScope(context + job + OwnerWork(ownerToken))
    /**
     * Written only under lock, so each transform starts from the latest value.
     */
    private val mutable = MutableStateFlow(CallUiSnapshot())
    private var binding: Binding? = null
    /**
     * Count of open observe handles; the poll stops when the count returns to zero.
     */
    private var observers = 0
    /**
     * Set once by close and never cleared; binding, observing, polling and updating all check it.
     */
    private var closed = false

    val state: StateFlow<CallUiSnapshot> = mutable.asStateFlow()

    init {
        // Undispatched, so collection starts inside the constructor instead of waiting for the
        // dispatcher.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            runtimePorts.collect { bind(it) }
        }
    }

    private fun bind(port: CallUiRuntimePort?) {
        val previous: Binding?
        val next: Binding?
        synchronized(lock) {
            if (closed) return
            // Identities are compared by reference, so a new port object with the same identity is
            // not rebound; null to null also returns here.
            if (binding?.port?.identity === port?.identity) return
            previous = binding
            next = port?.let {
                // The child SupervisorJob lets one binding's work be cancelled without touching
                // the owner. The busy callback runs under the controller's lock and then takes
                // this owner's lock.
                Binding(
                    port = it,
                    scope = CoroutineScope(scope.coroutineContext + SupervisorJob(job)),
                ).also { owned ->
                    owned.actions = CallUiActionController { busy ->
                        update(owned) { snapshot -> snapshot.copy(busy = busy) }
                    }
                }
            }
            binding = next
            // Fields other than identity and availability fall back to CallUiSnapshot defaults, so
            // no state from the old runtime carries over.
            mutable.value = CallUiSnapshot(
                runtimeIdentity = port?.identity,
                callsAvailable = port?.callsAvailable == true,
            )
        }
        // Outside the lock, invalidation makes the old fences stale and cancels the running
        // action, and the scope cancel then stops the old poll.
        previous?.actions?.invalidate()
        previous?.scope?.cancel()
        next?.let(::startPollIfObserved)
    }

    /** Starts polling only while an observer is attached; closing the returned handle releases it. */
    fun observe(): AutoCloseable {
        // A closed owner hands back a no-op handle. Otherwise the count rises before polling
        // starts, so startPollIfObserved sees at least one observer.
        val current = synchronized(lock) {
            if (closed) return AutoCloseable {}
            observers += 1
            binding
        }
        current?.let(::startPollIfObserved)
        // Makes the handle idempotent: only its first close lowers the count.
        val released = AtomicBoolean(false)
        return AutoCloseable {
            if (released.compareAndSet(false, true)) {
                var finalPoll: Job? = null
                synchronized(lock) {
                    // Throws IllegalStateException if the count would go below zero.
                    check(observers > 0)
                    observers -= 1
                    val releasedBinding = binding
                    // Only the last release stops polling; the job is taken under the lock and
                    // cancelled after it.
                    if (observers == 0 && releasedBinding != null) {
                        finalPoll = releasedBinding.poll
                        releasedBinding.poll = null
                    }
                }
                finalPoll?.cancel()
            }
        }
    }

    /**
     * The job is created lazily and recorded under the lock, then started outside it, so two
     * callers cannot both start a poll for one binding.
     */
    private fun startPollIfObserved(expected: Binding) {
        val poll = synchronized(lock) {
            if (closed || binding !== expected || observers == 0 || expected.poll != null) return
            expected.scope.launch(start = CoroutineStart.LAZY) {
                while (isActive) {
                    try {
                        val current = expected.port.currentSnapshot()
                        // Poll results replace call state, generation, availability and connect
                        // time, but leave error and busy as they are. They are not fenced, so they
                        // apply even while an action runs.
                        update(expected) { snapshot ->
                            snapshot.copy(
                                callState = current?.state,
                                callGeneration = current?.callGeneration ?: 0L,
                                callsAvailable = expected.port.callsAvailable,
                                connectedAtElapsedMillis = current?.connectedAtElapsedMillis,
                            )
                        }
                    } catch (cause: CancellationException) {
                        // Cancellation is rethrown so that the loop ends when the poll or its
                        // scope is cancelled.
                        throw cause
                    } catch (_: Exception) {
                        // Keep the last snapshot and report the state as unavailable.
                        update(expected) { snapshot ->
                            snapshot.copy(error = CallUiFailure(CallUiFailureKind.STATE_UNAVAILABLE))
                        }
                    }
                    // The delay follows each attempt, so one cycle takes 250 ms plus however long
                    // currentSnapshot takes.
                    delay(250)
                }
            }.also { expected.poll = it }
        }
        poll.start()
    }

    /**
     * Maps a command's identity to the live binding; a command aimed at an old or closed runtime
     * gets null and is ignored.
     */
    private fun current(identity: Any): Binding? =
        synchronized(lock) { if (!closed && binding?.port?.identity === identity) binding else null }

    /**
     * Each launched coroutine checks this first, because the binding may change between scheduling
     * and running.
     */
    private fun isCurrent(expected: Binding): Boolean =
        synchronized(lock) { !closed && binding === expected }

    /**
     * The transform runs under the lock and only for the current binding; false means a stale
     * caller's result was dropped.
     */
    private fun update(expected: Binding, transform: (CallUiSnapshot) -> CallUiSnapshot): Boolean =
        synchronized(lock) {
            if (closed || binding !== expected) return false
            mutable.value = transform(mutable.value)
            true
        }

    fun clearError(identity: Any) {
        val owner = current(identity) ?: return
        update(owner) { snapshot -> snapshot.copy(error = null) }
    }

    fun start(identity: Any, peer: String, mode: CallMediaMode) {
        val owner = current(identity) ?: return
        if (!owner.port.callsAvailable) {
            update(owner) { snapshot ->
                snapshot.copy(error = CallUiFailure(CallUiFailureKind.CALLS_UNAVAILABLE))
            }
            return
        }
        // Reads the published snapshot, which can lag the runtime by up to one poll; having no
        // state yet counts as free to start.
        val phase = state.value.callState?.phase
        if (phase != null && phase != CallPhase.IDLE && phase != CallPhase.TERMINATED) {
            update(owner) { snapshot ->
                snapshot.copy(error = CallUiFailure(CallUiFailureKind.ALREADY_IN_PROGRESS))
            }
            return
        }
        // If another action is active, launch returns null and this start is silently dropped.
        owner.actions.launch(owner.scope) { action ->
            if (!isCurrent(owner)) return@launch
            try {
                // Every write goes through the fence, so an invalidation such as a hangup commit
                // or a rebind discards this action's results.
                action.update { update(owner) { snapshot -> snapshot.copy(error = null) } }
                val result = owner.port.start(peer, mode)
                // The start result only sets the error, with null meaning calls are unavailable;
                // call state comes from this fresh snapshot.
                val actual = owner.port.currentSnapshot()
                action.update {
                    update(owner) { snapshot ->
                        snapshot.copy(
                            callState = actual?.state, callGeneration = actual?.callGeneration ?: 0L,
                            error = when (result) {
                                null -> CallUiFailure(CallUiFailureKind.CALLS_UNAVAILABLE)
                                is OutgoingCallStartResult.Started -> null
                                is OutgoingCallStartResult.Rejected ->
                                    CallUiFailure(CallUiFailureKind.START_CODE, result.code)
                                is OutgoingCallStartResult.Failed ->
                                    CallUiFailure(CallUiFailureKind.START_CODE, result.code)
                            },
                            connectedAtElapsedMillis = actual?.connectedAtElapsedMillis,
                        )
                    }
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                // Any other failure of start or of the snapshot read becomes SETUP_FAILED, still
                // only through the fence.
                action.update {
                    update(owner) { snapshot ->
                        snapshot.copy(error = CallUiFailure(CallUiFailureKind.SETUP_FAILED))
                    }
                }
            }
        }
    }

    fun accept(identity: Any, callId: CallId, expectedGeneration: Long) {
        val owner = current(identity) ?: return
        owner.actions.launch(owner.scope) { action ->
            if (!isCurrent(owner)) return@launch
            try {
                action.update { update(owner) { snapshot -> snapshot.copy(error = null) } }
                val result = owner.port.accept(callId, expectedGeneration)
                val actual = owner.port.currentSnapshot()
                action.update {
                    // An error is set only if the runtime is still at the expected generation. If
                    // it moved on, for example expected 7 and actual 8, the previous error stays.
                    update(owner) { snapshot ->
                        snapshot.copy(
                            callState = actual?.state, callGeneration = actual?.callGeneration ?: 0L,
                            error = if (actual == null || actual.callGeneration != expectedGeneration) {
                                snapshot.error
                            } else {
                                when (result) {
                                    null -> CallUiFailure(CallUiFailureKind.CALLS_UNAVAILABLE)
                                    is IncomingCallLocalControlResult.Applied -> null
                                    is IncomingCallLocalControlResult.Rejected ->
                                        CallUiFailure(CallUiFailureKind.CONTROL_CODE, result.code)
                                    is IncomingCallLocalControlResult.Failed ->
                                        CallUiFailure(CallUiFailureKind.CONTROL_CODE, result.code)
                                }
                            },
                            connectedAtElapsedMillis = actual?.connectedAtElapsedMillis,
                        )
                    }
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                // Any non-cancellation failure becomes ACCEPT_FAILED, published only while the
                // fence is current.
                action.update {
                    update(owner) { snapshot ->
                        snapshot.copy(error = CallUiFailure(CallUiFailureKind.ACCEPT_FAILED))
                    }
                }
            }
        }
    }

    /**
     * Reject is allowed only while an incoming call rings. Its own result is ignored; the snapshot
     * read afterwards is what gets published.
     */
    fun reject(identity: Any, callId: CallId, expectedGeneration: Long) =
        terminal(
            identity,
            callId,
            expectedGeneration,
            CallUiFailure(CallUiFailureKind.REJECT_FAILED),
            { it.phase == CallPhase.INCOMING_RINGING },
        ) { port ->
            port.reject(callId, expectedGeneration)
            port.currentSnapshot()
        }

    /**
     * Hangup is allowed in any phase except IDLE and TERMINATED.
     */
    fun hangup(identity: Any, callId: CallId, expectedGeneration: Long) =
        terminal(
            identity,
            callId,
            expectedGeneration,
            CallUiFailure(CallUiFailureKind.HANGUP_FAILED),
            { it.phase != CallPhase.IDLE && it.phase != CallPhase.TERMINATED },
        ) { port ->
            port.hangup(callId, expectedGeneration)
            port.currentSnapshot()
        }

    /**
     * Runs straight on the binding scope, not as a fenced action. It neither waits for a running
     * action nor marks the owner busy, and invalidation does not discard its result.
     */
    fun reset(identity: Any, expectedCallId: CallId, expectedGeneration: Long) {
        val owner = current(identity) ?: return
        owner.scope.launch {
            if (!isCurrent(owner)) return@launch
            try {
                val result = owner.port.reset(expectedCallId, expectedGeneration)
                val actual = owner.port.currentSnapshot()
                // The error is cleared only when the reset applied and the runtime is idle at the
                // expected generation.
                update(owner) { snapshot ->
                    snapshot.copy(
                        callState = actual?.state, callGeneration = actual?.callGeneration ?: 0L,
                        error = when {
                            result !is CallCoordinatorEventResult.Applied -> snapshot.error
                            actual?.state?.phase == CallPhase.IDLE &&
                                actual.callGeneration == expectedGeneration -> null
                            else -> snapshot.error
                        },
                        connectedAtElapsedMillis = actual?.connectedAtElapsedMillis,
                    )
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                update(owner) { snapshot ->
                    val visibleCallId = snapshot.callState?.callId
                    // A failure is shown only if the visible snapshot still holds this call,
                    // terminated, at the expected generation; otherwise the snapshot stays
                    // unchanged.
                    if (
                        snapshot.callGeneration == expectedGeneration &&
                        visibleCallId != null &&
                        visibleCallId == expectedCallId &&
                        snapshot.callState?.phase == CallPhase.TERMINATED
                    ) {
                        snapshot.copy(error = CallUiFailure(CallUiFailureKind.RESET_FAILED))
                    } else {
                        snapshot
                    }
                }
            }
        }
    }

    /**
     * Shared path for reject and hangup, which must be able to interrupt a running start or
     * accept.
     */
    private fun terminal(
        identity: Any,
        callId: CallId,
        expectedGeneration: Long,
        failure: CallUiFailure,
        allowed: (CallState) -> Boolean,
        operation: suspend (CallUiRuntimePort) -> CallControlSnapshot?,
    ) {
        val owner = current(identity) ?: return
        // Captures the action epoch when the command arrives, so any action launched or
        // invalidated after this point makes the commit fail.
        val expectedAction = owner.actions.snapshot()
        owner.scope.launch {
            if (!isCurrent(owner)) return@launch
            var terminalFence: CallUiActionController.Fence? = null
            try {
                // A missing runtime snapshot, a nonpositive or mismatched generation, a different
                // call id or a disallowed phase ends the command with no visible error.
                val actual = owner.port.currentSnapshot() ?: return@launch
                if (
                    expectedGeneration <= 0L ||
                    actual.callGeneration != expectedGeneration
                ) {
                    return@launch
                }
                val actualState = actual.state
                val actualCallId = actualState.callId
                if (actualCallId == null || actualCallId != callId || !allowed(actualState)) return@launch
                // Commit only while the visible state still matches the observed call.
                val fence = owner.actions.invalidateIfCurrent(expectedAction) {
                    if (!isCurrent(owner)) return@invalidateIfCurrent false
                    val presentation = state.value
                    val committedState = presentation.callState
                    // An empty or idle published state cannot contradict the runtime, so the
                    // commit goes ahead.
                    if (committedState == null || committedState.phase == CallPhase.IDLE) {
                        return@invalidateIfCurrent true
                    }
                    val committedCallId = committedState.callId
                    presentation.callGeneration == expectedGeneration &&
                        committedCallId != null && committedCallId == callId &&
                        allowed(committedState)
                } ?: return@launch
                terminalFence = fence
                // If the operation returns null, the published call state becomes null with
                // generation 0.
                val final = operation(owner.port)
                fence.update {
                    update(owner) { snapshot ->
                        snapshot.copy(
                            callState = final?.state, callGeneration = final?.callGeneration ?: 0L,
                        )
                    }
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                // Failures before the commit leave the UI untouched. After it, the failure shows
                // only if no newer action has replaced the fence.
                terminalFence?.update {
                    update(owner) { snapshot -> snapshot.copy(error = failure) }
                }
            }
        }
    }

    /**
     * Runs only once. Under the lock, the binding is detached and the snapshot reset; invalidation
     * and cancellation follow outside it.
     */
    override fun close() {
        val old = synchronized(lock) {
            if (closed) return
            closed = true
            binding.also {
                binding = null
                mutable.value = CallUiSnapshot()
            }
        }
        old?.actions?.invalidate()
        // Cancelling the supervisor stops all call work and polling.
        job.cancel()
    }

    internal suspend fun awaitClosed() {
        // Joining from inside the owner's own coroutines would wait on itself, so such callers
        // fail at once.
        if (coroutineContext[OwnerWork]?.owner === ownerToken) {
            error("CALL_UI_OWNER_CANNOT_JOIN_OWN_WORK")
        }
        // Returns only after the supervisor is cancelled, either by close or through its parent
        // job, and all its children have finished.
        job.join()
    }
}

private fun IncomingCallLocalControlResult.resultState(): CallState = when (this) {
    is IncomingCallLocalControlResult.Applied -> state
    is IncomingCallLocalControlResult.Rejected -> state
    is IncomingCallLocalControlResult.Failed -> state
}

private fun CallCoordinatorEventResult.resultState(): CallState = when (this) {
    is CallCoordinatorEventResult.Applied -> state
    is CallCoordinatorEventResult.Rejected -> state
}
