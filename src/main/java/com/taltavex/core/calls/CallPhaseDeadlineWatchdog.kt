/*
 * Runs a background coroutine that repeatedly reads a call snapshot, feeds it to a deadline
 * tracker, and invokes the timeout callback once a tracked deadline has passed. Between samples it
 * sleeps for one scan interval, or less when a deadline is nearer. Before firing, it reads the
 * snapshot again and asks the tracker whether the same target is still expired, so a phase that
 * has already moved on is not reported. The target is consumed only after the callback returns,
 * and close stops the loop and clears the tracker.
 */
package com.taltavex.core.calls

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Watches a single call-generation owner and emits at most one timeout event per deadline.
 */
class CallPhaseDeadlineWatchdog(
    scope: CoroutineScope,
    private val currentSnapshot: suspend () -> CallPhaseRuntimeSnapshot,
    private val timedOut: suspend (
        callId: CallId,
        phase: CallPhase,
        callGeneration: Long,
    ) -> Unit,
    private val policy: CallPhaseDeadlinePolicy = CallPhaseDeadlinePolicy(),
    private val scanIntervalMillis: Long = 100L,
    private val monotonicMillis: () -> Long = {
        System.nanoTime() / 1_000_000L
    },
) : AutoCloseable {
    private val closed = AtomicBoolean(false)
    private val tracker = CallPhaseDeadlineTracker(policy)
    private val job: Job

    init {
        // Construction throws before the coroutine starts unless the interval is between 1 ms and
        // 5 s inclusive.
        require(scanIntervalMillis in 1L..5_000L) {
            "Call deadline scan interval is invalid"
        }

        job = scope.launch(CoroutineName("raven-call-phase-deadline")) {
            monitor()
        }
    }

    private suspend fun monitor() {
        while (currentCoroutineContext().isActive && !closed.get()) {
            val snapshot = readCurrentSnapshotOrNull()
            if (snapshot == null) {
                delay(scanIntervalMillis)
                continue
            }

            // The default clock is System.nanoTime in milliseconds, so deadlines are unaffected by
            // wall-clock changes.
            val sampledAt = monotonicMillis()
            val target = tracker.observe(
                snapshot = snapshot,
                elapsedMillis = sampledAt,
            )
            if (target == null) {
                delay(scanIntervalMillis)
                continue
            }

            val remaining = target.expiresAtElapsedMillis - sampledAt
            if (remaining > 0L) {
                // The loop wakes at the deadline when it falls before the next scan: 30 ms
                // remaining with a 100 ms interval sleeps 30 ms, while 400 ms remaining sleeps 100
                // ms.
                delay(minOf(scanIntervalMillis, remaining.coerceAtLeast(1L)))
                continue
            }

            // A fresh read guards against firing on state that changed while the loop slept.
            val confirmationSnapshot = readCurrentSnapshotOrNull()
            if (confirmationSnapshot == null) {
                delay(scanIntervalMillis)
                continue
            }

            val confirmedAt = monotonicMillis()
            tracker.observe(
                snapshot = confirmationSnapshot,
                elapsedMillis = confirmedAt,
            )
            if (!tracker.isExpired(
                    snapshot = confirmationSnapshot,
                    elapsedMillis = confirmedAt,
                    expected = target,
                )) {
                // The deadline no longer holds for the confirmed snapshot; re-arm
                // instead of publishing a stale timeout.
                continue
            }

            try {
                timedOut(
                    target.callId,
                    target.phase,
                    target.callGeneration,
                )
                // If the callback throws, this line is skipped, so the same target stays armed.
                tracker.consume(target)
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so that close or scope cancellation ends the loop
                // instead of counting as a callback failure.
                throw cancelled
            } catch (_: Exception) {
                // Keep the deadline armed after a failure so a later scan can retry it.
                delay(scanIntervalMillis)
            }
        }
    }

    private suspend fun readCurrentSnapshotOrNull(): CallPhaseRuntimeSnapshot? {
        return try {
            currentSnapshot()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // A failing supplier counts as no sample, and the loop retries after one interval.
            null
        }
    }

    override fun close() {
        // Only the first close clears the tracker and cancels the job; later calls do nothing.
        if (closed.compareAndSet(false, true)) {
            tracker.clear()
            job.cancel()
        }
    }
}
