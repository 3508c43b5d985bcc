/*
 * Coordinates one recovery attempt at a time for a runtime object. A retry call either joins the
 * unfinished attempt for that same instance or launches a new one in the given scope. Each attempt
 * checks that the instance is still current and needs recovery, then takes a retirement handle and
 * prepares a candidate. It publishes the candidate only if the instance and the retirement are
 * both still current. A candidate that is not published is closed, and an acquired retirement is
 * released on every exit.
 */
package com.taltavex.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class RuntimeAuthorizationRecovery<T : Any>(
    private val scope: CoroutineScope,
    private val current: () -> T?,
    private val isRequired: (T) -> Boolean,
    private val acquireRetirement: suspend (T) -> RuntimeAuthorizationRetirement?,
    private val prepare: suspend (T) -> T,
    private val candidateFailure: (T) -> RuntimeAuthorizationRetryResult?,
    private val publishIfCurrent: suspend (T, T, RuntimeAuthorizationRetirement) -> Boolean,
    private val close: suspend (T) -> Unit,
) {
    /**
     * Holds the last launched attempt and its runtime, compared by identity. It is guarded by lock
     * and stays after completion until the next launch replaces it.
     */
    private var pending: Pair<T, Deferred<RuntimeAuthorizationRetryResult>>? = null
    private val lock = Any()

    // Reuses the unfinished attempt for the same runtime instead of starting another.
    fun retry(expected: T): Deferred<RuntimeAuthorizationRetryResult> = synchronized(lock) {
        pending?.takeIf { (runtime, active) ->
            runtime === expected && !active.isCompleted
        }?.second?.let { return it }
        // Starting lazily records the pair in pending before the attempt body begins running.
        scope.async(start = CoroutineStart.LAZY) { attempt(expected) }.also { result ->
            pending = expected to result
            result.start()
        }
    }

    private suspend fun attempt(
        expected: T,
    ): RuntimeAuthorizationRetryResult {
        // Identity is checked, so a null or different current runtime makes the attempt stale.
        if (current() !== expected) return RuntimeAuthorizationRetryResult.STALE_RUNTIME
        if (!isRequired(expected)) return RuntimeAuthorizationRetryResult.RESTORED
        // A null handle ends the attempt as CALL_IN_PROGRESS with nothing to release.
        val retirement = acquireRetirement(expected)
            ?: return RuntimeAuthorizationRetryResult.CALL_IN_PROGRESS
        var candidate: T? = null
        var published = false
        try {
            candidate = prepare(expected)
            // This check repeats because the current runtime may have changed during the
            // suspending prepare.
            if (current() !== expected) return RuntimeAuthorizationRetryResult.STALE_RUNTIME
            candidateFailure(candidate)?.let { return it }
            if (!retirement.isCurrent()) return RuntimeAuthorizationRetryResult.CALL_IN_PROGRESS
            // Only a true result here keeps the finally block from closing the candidate.
            published = publishIfCurrent(expected, candidate, retirement)
            return if (published) RuntimeAuthorizationRetryResult.RESTORED
            else RuntimeAuthorizationRetryResult.STALE_RUNTIME
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stays cancelled, while any other exception
            // becomes UNAVAILABLE.
            throw error
        } catch (_: Exception) {
            return RuntimeAuthorizationRetryResult.UNAVAILABLE
        } finally {
            // Unpublished candidates are closed and the retirement released even when cancelled.
            withContext(NonCancellable) {
                try {
                    if (!published) candidate?.let { close(it) }
                } finally {
                    retirement.release()
                }
            }
        }
    }
}
