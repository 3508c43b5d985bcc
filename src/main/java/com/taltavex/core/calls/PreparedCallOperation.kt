/*
 * Pairs a ready local result with a deferred operation that runs at most once and either completes
 * or is cancelled. complete() claims the operation under the instance lock, runs it and marks it
 * finished. cancel() drops it and fires the cancellation hook if it has not finished.
 * afterCompletion() wraps an instance so a cleanup follows whichever path ends it.
 */
package com.taltavex.core.calls

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * A local result plus an operation that can be completed once, with a hook that runs
 * if the operation is cancelled before it finishes.
 */
class PreparedCallOperation<T>(
    val localResult: T,
    operation: suspend () -> T = { localResult },
    private val onCancelled: suspend () -> Unit = {}
) {
    private var pending: (suspend () -> T)? = operation
    private var cancelled = false
    private var finished = false

    suspend fun complete(): T {
        // Claiming and clearing under the lock makes a second complete(), or one after cancel(),
        // fail with IllegalStateException instead of rerunning the operation.
        val pendingOperation = synchronized(this) {
            val operation = checkNotNull(pending) { "Prepared call operation already consumed" }
            pending = null
            operation
        }
        val result = try {
            coroutineContext.ensureActive()
            pendingOperation()
        } catch (error: CancellationException) {
            // Cancellation mid-run leaves finished false, so cancel() still fires onCancelled
            // before the exception propagates.
            cancel()
            throw error
        }
        synchronized(this) {
            finished = true
        }
        return result
    }

    internal suspend fun cancel() {
        val shouldCleanUp = synchronized(this) {
            // Repeat calls and calls after success return false, so onCancelled runs at most once.
            if (finished || cancelled) {
                false
            } else {
                cancelled = true
                pending = null
                true
            }
        }
        if (shouldCleanUp) {
            // NonCancellable lets the hook run even when the calling coroutine is already
            // cancelled.
            withContext(NonCancellable) {
                onCancelled()
            }
        }
    }

    /**
     * Runs a local cleanup exactly once after this operation either completes, throws, or is cancelled.
     */
    internal fun afterCompletion(cleanup: suspend () -> Unit): PreparedCallOperation<T> {
        val cleanupMutex = Any()
        var cleaned = false
        suspend fun cleanupOnce() {
            val shouldClean = synchronized(cleanupMutex) {
                if (cleaned) {
                    false
                } else {
                    cleaned = true
                    true
                }
            }
            if (shouldClean) {
                withContext(NonCancellable) { cleanup() }
            }
        }
        // The wrapper's operation and hook drive this instance's complete and cancel, so cleanup
        // follows success, failure or cancellation, and cleanupOnce stops a second run when both
        // paths fire.
        return PreparedCallOperation(
            localResult = localResult,
            operation = {
                val result = try {
                    complete()
                } catch (error: Throwable) {
                    cleanupOnce()
                    throw error
                }
                cleanupOnce()
                result
            },
            onCancelled = {
                try {
                    cancel()
                } catch (error: Throwable) {
                    cleanupOnce()
                    throw error
                }
                cleanupOnce()
            }
        )
    }
}
