/*
 * Runs at most one UI action at a time and decides whether an action's results may still be shown.
 * Each accepted launch makes its fence's token the current epoch and reports busy. Invalidation
 * swaps in a fresh epoch, clears the active action, reports idle and cancels the job. Normal
 * completion clears busy but keeps the epoch, so fences taken during that action stay valid.
 */
package com.taltavex.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * onBusyChanged is called with the lock held: true when a launch is accepted, false when the
 * action is retired or finishes.
 */
internal class CallUiActionController(
    private val onBusyChanged: (Boolean) -> Unit
) {
    // Guards UI updates: a fence only applies while its token is still the current epoch.
    class Fence internal constructor(
        private val owner: CallUiActionController,
        internal val token: Any
    ) {
        fun update(block: () -> Unit): Boolean = owner.update(this, block)
    }

    private val lock = Any()
    private var epoch = Any()
    private var active: Fence? = null
    private var activeJob: Job? = null

    // Returns null without running the action when another action is still active.
    fun launch(scope: CoroutineScope, action: suspend (Fence) -> Unit): Job? {
        val newFence = Fence(this, Any())
        // The job is created lazily so that a rejected launch can be cancelled before the action
        // ever runs.
        val job = scope.launch(start = CoroutineStart.LAZY) { action(newFence) }
        val accepted = synchronized(lock) {
            if (active != null) {
                false
            } else {
                epoch = newFence.token
                active = newFence
                activeJob = job
                onBusyChanged(true)
                true
            }
        }
        if (!accepted) {
            job.cancel()
            return null
        }
        // If invalidate cancelled the job before this line, the handler runs at once, and finish
        // finds no matching active fence.
        job.invokeOnCompletion { finish(newFence) }
        job.start()
        return job
    }

    /**
     * Takes a fence for the current epoch without starting anything; any later launch or
     * invalidation makes it stale.
     */
    fun snapshot(): Fence = synchronized(lock) { Fence(this, epoch) }

    fun invalidate(): Fence {
        val (fence, job) = synchronized(lock) { retireLocked() }
        job?.cancel()
        return fence
    }

    fun invalidateIfCurrent(
        expected: Fence,
        stillApplicable: () -> Boolean = { true }
    ): Fence? {
        val retired = synchronized(lock) {
            // The predicate runs inside the lock, so the check and the retirement happen as one
            // step.
            if (epoch !== expected.token || !stillApplicable()) {
                null
            } else {
                retireLocked()
            }
        } ?: return null
        retired.second?.cancel()
        return retired.first
    }

    private fun retireLocked(): Pair<Fence, Job?> {
        // The caller must hold the lock. The fresh token makes every earlier fence stale,
        // including the active one.
        val fence = Fence(this, Any())
        val job = activeJob
        epoch = fence.token
        active = null
        activeJob = null
        onBusyChanged(false)
        return fence to job
    }

    private fun update(fence: Fence, block: () -> Unit): Boolean =
        synchronized(lock) {
            if (epoch !== fence.token) {
                false
            } else {
                // block runs under the lock, so no invalidation can come between the epoch check
                // and the write.
                block()
                true
            }
        }

    private fun finish(fence: Fence) {
        synchronized(lock) {
            // Only the still-active fence clears busy; a late completion of a retired or replaced
            // action is ignored.
            if (active === fence) {
                active = null
                activeJob = null
                onBusyChanged(false)
            }
        }
    }
}
