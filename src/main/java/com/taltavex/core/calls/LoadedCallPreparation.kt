/*
 * Guards a suspend preparation step so it runs at most once and its cleanup runs at most once.
 * prepare() takes the stored lambda under a lock, runs it and marks completion; any failure calls
 * cancel() before rethrowing. cancel() runs onCancelled only if the instance is neither cancelled
 * nor completed. aroundLocalPreparation derives a wrapped instance whose cleanup chains back to
 * this one.
 */
package com.taltavex.core.calls

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class LoadedCallPreparation<T>(
    val requiresPlatform: Boolean,
    private val isCurrent: suspend () -> Boolean,
    prepare: suspend () -> PreparedCallOperation<T>,
    private val onCancelled: suspend () -> Unit,
    private val onPlatformLost: (suspend () -> Unit)? = null,
) {
    private var pending: (suspend () -> PreparedCallOperation<T>)? = prepare
    private var cancelled = false
    private var completed = false

    suspend fun isCurrent(): Boolean = isCurrent.invoke()

    suspend fun platformLost() {
        // With no onPlatformLost handler, platform loss falls back to cancel().
        onPlatformLost?.invoke() ?: cancel()
    }

    suspend fun prepare(): PreparedCallOperation<T> {
        // The preparation may only be consumed once.
        val prepare = synchronized(this) {
            val prepare =
                pending ?: error("Loaded call preparation already consumed")
            pending = null
            prepare
        }

        try {
            // This runs after the lambda is taken, so a cancelled caller still consumes it and
            // then reaches cancel() in the catch.
            coroutineContext.ensureActive()
            val operation = prepare()
            synchronized(this) {
                completed = true
            }
            return operation
        } catch (failure: Throwable) {
            // Release whatever was set up before rethrowing the original failure.
            try {
                cancel()
            } catch (cleanup: Throwable) {
                failure.addSuppressed(cleanup)
            }
            throw failure
        }
    }

    suspend fun cancel() {
        val shouldCancel =
            synchronized(this) {
                // A completed preparation is never cancelled, so onCancelled never runs after a
                // successful prepare().
                if (cancelled || completed) {
                    false
                } else {
                    cancelled = true
                    pending = null
                    true
                }
            }

        if (shouldCancel) {
            // NonCancellable lets cleanup finish while the caller's coroutine is being cancelled,
            // as on prepare()'s failure path.
            withContext(NonCancellable) {
                onCancelled()
            }
        }
    }

    internal fun aroundLocalPreparation(
        wrapper: suspend ((suspend () -> PreparedCallOperation<T>)) -> PreparedCallOperation<T>,
    ): LoadedCallPreparation<T> {
        var prepared: PreparedCallOperation<T>? = null
        return LoadedCallPreparation(
            requiresPlatform = requiresPlatform,
            isCurrent = {
                isCurrent()
            },
            prepare = {
                wrapper {
                    prepare().also { operation ->
                        prepared = operation
                    }
                }
            },
            onCancelled = {
                try {
                    // This cancels the inner operation only if the wrapped prepare produced one;
                    // this instance is cancelled afterwards either way.
                    prepared?.cancel()
                } catch (failure: Throwable) {
                    cancel()
                    throw failure
                }
                cancel()
            },
            onPlatformLost = { platformLost() },
        )
    }
}
