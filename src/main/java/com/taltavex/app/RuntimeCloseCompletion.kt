/*
 * Runs a close block once and makes later callers on the same instance await its outcome;
 * NonCancellable keeps a cancelled caller from interrupting the block or the wait.
 */
package com.taltavex.app

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class RuntimeCloseCompletion(
    private val started: AtomicBoolean = AtomicBoolean(false),
) {
    private val outcome = CompletableDeferred<Unit>()

    suspend fun close(block: suspend () -> Unit) {
        withContext(NonCancellable) {
            // Only the first caller runs the block; later callers wait for its outcome.
            if (!started.compareAndSet(false, true)) {
                outcome.await()
                return@withContext
            }

            runCatching {
                block()
            }.onSuccess {
                outcome.complete(Unit)
            }.onFailure { failure ->
                outcome.completeExceptionally(failure)
                // Rethrown so the first caller also fails, while waiting callers get the same
                // failure from await.
                throw failure
            }
        }
    }
}
