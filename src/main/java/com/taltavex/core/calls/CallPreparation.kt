/*
 * Wraps a one-shot, suspendable loader of a call preparation together with a cleanup callback. The
 * loader is claimed under the object's lock, and a failed load cancels the preparation.
 * Cancellation runs its callback at most once, and a load after it fails.
 */
package com.taltavex.core.calls

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class CallPreparation<T>(
    internal val reservedState: CallState?,
    load: suspend () -> LoadedCallPreparation<T>,
    private val onCancelled: suspend () -> Unit = {},
) {
    private var pending: (suspend () -> LoadedCallPreparation<T>)? = load
    private var cancelled = false

    suspend fun load(): LoadedCallPreparation<T> {
        val loader = synchronized(this) {
            // Clearing the loader under the lock makes a second call, or a call after cancel,
            // throw IllegalStateException instead of running the loader twice.
            checkNotNull(pending) { "Call preparation already loaded" }.also { pending = null }
        }
        return try {
            // An already cancelled coroutine fails here and goes through the cancel path without
            // starting the loader.
            currentCoroutineContext().ensureActive()
            loader()
        } catch (exception: Throwable) {
            // A failed load cancels the preparation before the failure is rethrown.
            try {
                cancel()
            } catch (cancelFailure: Throwable) {
                exception.addSuppressed(cancelFailure)
            }
            throw exception
        }
    }

    suspend fun cancel() {
        val shouldCancel = synchronized(this) {
            // The flag makes repeated cancels no-ops.
            if (cancelled) {
                false
            } else {
                cancelled = true
                pending = null
                true
            }
        }

        if (shouldCancel) {
            // NonCancellable lets the cleanup run even while the calling coroutine is being
            // cancelled.
            withContext(NonCancellable) {
                onCancelled()
            }
        }
    }

    internal fun aroundLocalPreparation(
        wrapper: suspend (suspend () -> PreparedCallOperation<T>) -> PreparedCallOperation<T>,
    ): CallPreparation<T> =
        CallPreparation(
            reservedState = reservedState,
            load = {
                load().aroundLocalPreparation(wrapper)
            },
            onCancelled = {
                cancel()
            },
        )

    companion object {
        fun <T> immediate(operation: PreparedCallOperation<T>): CallPreparation<T> =
            CallPreparation(
                reservedState = null,
                load = {
                    LoadedCallPreparation(
                        requiresPlatform = false,
                        isCurrent = { true },
                        prepare = { operation },
                        onCancelled = operation::cancel,
                    )
                },
                onCancelled = operation::cancel,
            )
    }
}
