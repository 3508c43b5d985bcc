/*
 * Runs two lazily started polling loops tied to the scope's job, one for a regular drain and one
 * for a terminal drain. Each loop waits for a signal on its conflated channel or for its poll
 * interval, then runs its drain inside the supplied owner operation. Callers wake both loops with
 * kick, or suspend in awaitRegularDrain until a regular pass reports whether it finished.
 * Admission stops once, through stopAdmission or the end of either worker, and any waiters then
 * get false. All shared state is guarded by one monitor.
 */
package com.taltavex.core.calls

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

internal class OwnedCallIngressPump(
    scope: CoroutineScope,
    private val withOwnerOperation: suspend (suspend () -> Unit) -> Unit,
    private val regularDrain: suspend () -> Unit,
    private val terminalDrain: suspend () -> Unit,
    terminalPollMillis: Long = 250L,
    regularPollMillis: Long = 250L,
    startImmediately: Boolean = true
) {
    /**
     * Every admission check reads this job's activity, so a scope without a Job is rejected when
     * the pump is built.
     */
    private val ownerJob = requireNotNull(scope.coroutineContext[Job]) {
        "Call ingress requires an owned parent job"
    }
    private val accepting = AtomicBoolean(true)
    private val activationMonitor = Any()
    private var activated = false
    /**
     * Conflated, so many kicks sent while a worker is busy collapse into one pending signal and
     * one later drain.
     */
    internal val regularWakeups = Channel<Unit>(Channel.CONFLATED)
    internal val terminalWakeups = Channel<Unit>(Channel.CONFLATED)
    /**
     * Holds every waiter that is not yet completed, so stopAdmission can release all of them and
     * the 64-waiter cap can count them.
     */
    private val regularWaiters = linkedSetOf<CompletableDeferred<Boolean>>()
    /**
     * Holds waiters not yet claimed by a drain pass. A pass snapshots this set at its start, so a
     * waiter gets the result of a pass that began after it registered.
     */
    private val pendingRegularWaiters = linkedSetOf<CompletableDeferred<Boolean>>()

    init {
        require(terminalPollMillis in 1L..60_000L) {
            "Call terminal polling interval out of range"
        }
        require(regularPollMillis in 1L..60_000L) {
            "Call regular polling interval out of range"
        }
    }

    private val regularWorker = scope.launch(
        WorkerContext(this),
        start = CoroutineStart.LAZY
    ) {
            // With no kick and the default 250 ms, the first regular drain runs about 250 ms after
            // activation.
            if (isAccepting()) {
                withTimeoutOrNull(regularPollMillis) {
                    regularWakeups.receiveCatching()
                }
            }
            while (isAccepting()) {
                // The snapshot is taken and cleared under the monitor, so waiters that register
                // during this drain stay pending for the next pass.
                val waiting = synchronized(activationMonitor) {
                    pendingRegularWaiters.toList().also { pendingRegularWaiters.clear() }
                }
                var result = false
                try {
                    result = drainOnce(regularDrain)
                } finally {
                    synchronized(activationMonitor) {
                        regularWaiters.removeAll(waiting.toSet())
                    }
                    waiting.forEach { waiter -> waiter.complete(result) }
                }
                if (!isAccepting()) {
                    break
                }
                withTimeoutOrNull(regularPollMillis) {
                    regularWakeups.receiveCatching()
                }
            }
        }
    private val terminalWorker = scope.launch(
        WorkerContext(this),
        start = CoroutineStart.LAZY
    ) {
            // Unlike the regular loop, each pass waits first and drains afterwards, so the
            // terminal drain never runs at start.
            while (isAccepting()) {
                withTimeoutOrNull(terminalPollMillis) {
                    terminalWakeups.receiveCatching()
                }
                if (!isAccepting()) {
                    break
                }
                drainOnce(terminalDrain)
            }
        }

    init {
        // When either worker ends, admission stops for both and any pending waiters complete with
        // false.
        regularWorker.invokeOnCompletion { stopAdmission() }
        terminalWorker.invokeOnCompletion { stopAdmission() }
        if (startImmediately) {
            activate()
        }
    }

    /**
     * Returns false once admission has stopped or the owner job is inactive. Repeat calls start
     * nothing new but still return true.
     */
    fun activate(): Boolean = synchronized(activationMonitor) {
        if (!accepting.get() || !ownerJob.isActive) {
            return false
        }
        if (!activated) {
            activated = true
            regularWorker.start()
            terminalWorker.start()
        }
        true
    }

    fun kick() {
        if (!isAccepting()) {
            return
        }
        regularWakeups.trySend(Unit)
        terminalWakeups.trySend(Unit)
    }

    suspend fun awaitRegularDrain(): Boolean {
        // A worker that awaited its own drain would never resume, because only that worker
        // completes waiters.
        if (coroutineContext[WorkerContext]?.owner === this) {
            error("Call ingress worker cannot await itself")
        }
        val waiter = CompletableDeferred<Boolean>()
        synchronized(activationMonitor) {
            // The cap makes a 65th concurrent waiter get false at once instead of queueing.
            if (
                !isAccepting() ||
                regularWaiters.size >= 64
            ) {
                return false
            }
            regularWaiters += waiter
            pendingRegularWaiters += waiter
            regularWakeups.trySend(Unit)
        }
        return try {
            waiter.await()
        } finally {
            // A caller cancelled while waiting is removed here, so it no longer counts toward the
            // cap.
            synchronized(activationMonitor) {
                regularWaiters.remove(waiter)
                pendingRegularWaiters.remove(waiter)
            }
        }
    }

    fun stopAdmission() {
        val waiting = synchronized(activationMonitor) {
            // compareAndSet closes the channels only once. Later calls only clear and release
            // whatever waiters remain.
            if (accepting.compareAndSet(true, false)) {
                regularWakeups.close()
                terminalWakeups.close()
            }
            regularWaiters.toList().also {
                regularWaiters.clear()
                pendingRegularWaiters.clear()
            }
        }
        waiting.forEach { waiter -> waiter.complete(false) }
    }

    suspend fun cancelAndJoin() {
        val currentJob = coroutineContext[Job]
        if (coroutineContext[WorkerContext]?.owner === this ||
            currentJob === regularWorker ||
            currentJob === terminalWorker
        ) {
            error("Call ingress worker cannot join itself")
        }
        // NonCancellable lets the join finish even if the caller is being cancelled.
        withContext(NonCancellable) {
            stopAdmission()
            regularWorker.cancel()
            terminalWorker.cancel()
            joinAll(regularWorker, terminalWorker)
        }
    }

    private fun isAccepting(): Boolean = synchronized(activationMonitor) {
        // Requiring activated makes kick and awaitRegularDrain refuse work before activate has
        // started the workers.
        activated && accepting.get() && ownerJob.isActive
    }

    private suspend fun drainOnce(drain: suspend () -> Unit): Boolean {
        var completed = false
        try {
            if (!isAccepting()) {
                return false
            }
            withOwnerOperation {
                // Checked again because entering the owner operation may suspend while admission
                // stops.
                if (isAccepting()) {
                    drain()
                    completed = true
                }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the worker can stop. Any other failure leaves completed
            // false.
            throw error
        } catch (_: Exception) {
            // A failed attempt is swallowed; the next polling interval retries.
        }
        return completed
    }

    /**
     * Marks a worker's coroutine context, so the pump can detect when a caller is running on one
     * of its own workers.
     */
    private class WorkerContext(
        val owner: OwnedCallIngressPump
    ) : AbstractCoroutineContextElement(Key) {
        companion object Key : CoroutineContext.Key<WorkerContext>
    }
}
