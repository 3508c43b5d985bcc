/*
 * Delivers durable incoming call signals through two paths: a batch drain and a priority path that
 * can handle one pending row out of turn. drain fetches a batch under progressMutex and records it
 * as ordinaryBatch. It then claims each row through claimOrdinary, or picks up a result the
 * priority path already stored. executePriority allows one PriorityWork at a time, runs the
 * caller's handler, consumes the row and stores the result for the drain. mutex serializes drains,
 * progressMutex briefly guards the shared claim fields, and retained envelope ids persist across
 * drains.
 */
package com.taltavex.core.calls

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DurableIncomingCallSignalDeliveryCoordinator(
    private val incoming: DurableIncomingCallSignalSource,
    private val handler: DurableIncomingCallSignalHandler,
) {
    private companion object {
        /**
         * An id already in retainedEnvelopeIds can be retained again at this cap, but a new one is
         * refused with a capacity code.
         */
        const val MAX_RETAINED_IDS = 16384
        const val HANDLER_FAILED_CODE = "CALL_SIGNAL_HANDLER_FAILED"
        const val CONSUME_FAILED_CODE = "CALL_SIGNAL_CONSUME_FAILED"
    }

    /**
     * Only drain takes this lock, so executePriority can run while a drain is in progress.
     */
    private val mutex = Mutex()
    /**
     * Guards the claim fields and the retained-id update during the batch fetch; it is never held
     * across a handler or source call.
     */
    private val progressMutex = Mutex()
    /**
     * Priority results are stored only for rows in this set, so nothing is kept for rows outside
     * the current batch.
     */
    private var ordinaryBatch: Set<DurableIncomingCallSignal> = emptySet()
    /**
     * Non-null while a priority run is active; any other executePriority call returns null until
     * it clears.
     */
    private var priorityWork: PriorityWork? = null
    /**
     * The row the drain is handling right now; executePriority refuses this row.
     */
    private var ordinarySignal: DurableIncomingCallSignal? = null
    /**
     * Filled by executePriority only after a successful consume. claimOrdinary removes each entry
     * so the drain counts the row without handling it again.
     */
    private val completedByPriority = linkedMapOf<DurableIncomingCallSignal, DurableCallSignalHandlingResult>()

    // Envelope ids of rows retained until an incoming decision; handed to the
    // source with every batch request.
    private val retainedEnvelopeIds = LinkedHashSet<String>()

    /**
     * Outcome of a priority handling run: the handler's result and whether the
     * row was consumed. A retryable failure is never cached for the ordinary drain.
     */
    internal data class PriorityRowResult(
        val handling: DurableCallSignalHandlingResult,
        val consumed: Boolean,
    )

    /**
     * finished is completed in executePriority's finally block, waking a drain that is waiting on
     * the same row.
     */
    private class PriorityWork(val signal: DurableIncomingCallSignal) {
        val finished = CompletableDeferred<Unit>()
    }

    suspend fun drain(limit: Int = 100): DurableCallSignalDeliverySummary = mutex.withLock {
        require(limit in 1..500) { "Incoming call delivery limit must be 1-500" }

        // Take the batch under the progress lock so priority work can tell
        // which rows the ordinary drain owns.
        val pendingBeforeDrain = progressMutex.withLock {
            val batch = incoming.pendingDeliveryBatch(limit, retainedEnvelopeIds.toSet())
            // The source may only report ids it was given. retainAll then drops ids it released:
            // with {a, b} sent and {b} returned, the set becomes {b}.
            check(batch.retainedEnvelopeIds.all(retainedEnvelopeIds::contains)) {
                "Unexpected retained call source"
            }
            retainedEnvelopeIds.retainAll(batch.retainedEnvelopeIds)
            ordinaryBatch = batch.signals.toSet()
            // Drops priority results left over from an earlier batch.
            completedByPriority.clear()
            batch.signals
        }
        var attempted = 0
        var consumed = 0
        var terminalDropped = 0
        var retained = 0
        val failureCodes = mutableListOf<String>()
        try {
            pendingBeforeDrain.forEach { signal ->
                attempted += 1
                // A non-null result means priority already consumed the row. Null means the drain
                // now owns the row through ordinarySignal.
                when (
                    val shared = claimOrdinary(signal)
                ) {
                    is DurableCallSignalHandlingResult -> {
                        consumed += 1
                        // A priority Handled result counts only as consumed; TerminalDrop also
                        // counts as dropped.
                        if (shared is DurableCallSignalHandlingResult.TerminalDrop) terminalDropped += 1
                        return@forEach
                    }
                    null -> Unit
                }

                try {
                    val result = try {
                        handler.handle(signal)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        failureCodes += HANDLER_FAILED_CODE
                        return@forEach
                    }
                    when (result) {
                        DurableCallSignalHandlingResult.Handled -> {
                            if (consume(signal)) {
                                consumed += 1
                            } else {
                                failureCodes += CONSUME_FAILED_CODE
                            }
                        }
                        DurableCallSignalHandlingResult.RetainForIncomingDecision -> {
                            // An exception from the source is treated the same as a refusal.
                            val retention = try {
                                incoming.retainAcceptedUntilDecision(signal)
                            } catch (error: CancellationException) {
                                throw error
                            } catch (_: Exception) {
                                CallSignalRetention.Refused
                            }
                            when (retention) {
                                CallSignalRetention.Retained -> {
                                    // With 16384 ids held and a new id, the source has retained
                                    // the row but a capacity failure is reported.
                                    val canRetain =
                                        signal.serverEnvelopeId in retainedEnvelopeIds ||
                                            retainedEnvelopeIds.size < MAX_RETAINED_IDS
                                    if (canRetain) {
                                        retainedEnvelopeIds += signal.serverEnvelopeId
                                        retained += 1
                                    } else {
                                        failureCodes += "CALL_SIGNAL_RETENTION_CAPACITY"
                                    }
                                }
                                CallSignalRetention.Consumed -> {
                                    // The row is already gone; it is counted as
                                    // consumed and not added to the retained ids.
                                    consumed += 1
                                }
                                CallSignalRetention.Refused -> {
                                    failureCodes += "CALL_SIGNAL_RETENTION_FAILED"
                                }
                            }
                        }
                        is DurableCallSignalHandlingResult.RetryableFailure -> {
                            // Nothing is consumed, so the next batch offers the row again.
                            failureCodes += result.code
                        }
                        is DurableCallSignalHandlingResult.TerminalDrop -> {
                            if (consume(signal)) {
                                consumed += 1
                                terminalDropped += 1
                            } else {
                                failureCodes += CONSUME_FAILED_CODE
                            }
                        }
                    }
                } finally {
                    // Release the ordinary claim on this row, even when cancelled.
                    withContext(NonCancellable) {
                        // The check keeps a value set by a later claim from being cleared, so
                        // priority may take this row once it is released.
                        progressMutex.withLock {
                            if (ordinarySignal == signal) ordinarySignal = null
                        }
                    }
                }
            }
        } finally {
            // Clearing the batch here means a priority run that finishes after the drain stores no
            // result.
            withContext(NonCancellable) {
                progressMutex.withLock {
                    ordinarySignal = null
                    ordinaryBatch = emptySet()
                    completedByPriority.clear()
                }
            }
        }
        // retryableFailures holds every failure code, including consume and retention failures.
        // attempted also counts rows that priority handled.
        DurableCallSignalDeliverySummary(
            attempted = attempted,
            consumed = consumed,
            terminalDropped = terminalDropped,
            retryableFailures = failureCodes.toList(),
            retained = retained,
        )
    }

    internal suspend fun executePriority(
        signal: DurableIncomingCallSignal,
        handle: suspend () -> DurableCallSignalHandlingResult?,
    ): PriorityRowResult? {
        val work = progressMutex.withLock {
            // The row is refused while the drain holds it or while any other priority run is
            // active.
            if (ordinarySignal == signal || priorityWork != null) return null
            PriorityWork(signal).also { priorityWork = it }
        }
        return try {
            // A row the drain has already consumed or retained is expected to fail this check, so
            // it returns null.
            if (!incoming.isAcceptedPending(signal)) {
                null
            } else {
                // A null from handle aborts the run; the finally block still clears the work and
                // wakes waiters.
                val handled = handle() ?: return null
                check(handled != DurableCallSignalHandlingResult.RetainForIncomingDecision) {
                    "Terminal priority cannot retain a ringing frame"
                }
                // A retryable result is neither consumed nor stored, so a waiting drain claims the
                // row and handles it itself.
                if (handled is DurableCallSignalHandlingResult.RetryableFailure) {
                    PriorityRowResult(handled, consumed = false)
                } else {
                    // Consume and record the result even if the caller is
                    // cancelled, so the ordinary claimant sees the same result.
                    val removed = withContext(NonCancellable) {
                        val removed = consume(signal)
                        if (removed) {
                            progressMutex.withLock {
                                if (signal in ordinaryBatch) {
                                    completedByPriority[signal] = handled
                                }
                            }
                        }
                        removed
                    }
                    PriorityRowResult(handled, removed)
                }
            }
        } finally {
            withContext(NonCancellable) {
                progressMutex.withLock {
                    // The identity check clears only this run's own work, and completing finished
                    // releases any claimOrdinary await.
                    if (priorityWork === work) priorityWork = null
                    work.finished.complete(Unit)
                }
            }
        }
    }

    /**
     * The loop repeats after each wait, because the priority run may have stored a result or left
     * the row for the drain.
     */
    private suspend fun claimOrdinary(signal: DurableIncomingCallSignal): DurableCallSignalHandlingResult? {
        while (true) {
            val waitForPriority = progressMutex.withLock {
                // This return exits claimOrdinary directly from the inline withLock block, which
                // releases the lock.
                completedByPriority.remove(signal)?.let { return it }
                priorityWork?.takeIf { it.signal == signal }?.finished
                    ?: run {
                        ordinarySignal = signal
                        return null
                    }
            }
            // The await happens outside the lock so executePriority can take progressMutex to
            // finish.
            waitForPriority.await()
        }
    }

    /**
     * Cancellation is rethrown, and any other exception reads as a failed consume.
     */
    private suspend fun consume(signal: DurableIncomingCallSignal): Boolean = try {
        incoming.consumeAccepted(signal)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        false
    }
}
