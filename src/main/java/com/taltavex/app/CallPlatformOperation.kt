/*
 * Acquires platform resources and sessions and runs platform operations so that anything already
 * created is still released when a later step fails. Each helper runs its release step under
 * NonCancellable. A failure from that release is attached as suppressed to the original failure
 * instead of replacing it. completePreparedPlatformOperation wraps its prepare step in a fixed
 * LoadedPlatformOperation and hands it to completeLoadedPlatformOperation, which prepares under
 * platformMutex, runs the result outside it, then cleans up under it.
 */
package com.taltavex.app

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun <S : Any> acquirePlatformResourceOn(
    context: CoroutineContext,
    create: () -> S,
    start: suspend (S) -> Unit,
    close: suspend (S) -> Unit,
): S {
    // Assigned before start runs, so a failing start still has a resource to close; if create
    // throws, this stays null and the failure is rethrown untouched.
    var resource: S? = null
    try {
        return withContext(context) {
            create().also {
                resource = it
                start(it)
            }
        }
    } catch (acquisitionFailure: Throwable) {
        val current = resource ?: throw acquisitionFailure
        try {
            withContext(NonCancellable) { close(current) }
        } catch (cleanupFailure: Throwable) {
            acquisitionFailure.addSuppressed(cleanupFailure)
        }
        throw acquisitionFailure
    }
}

internal suspend fun <S : Any> createCurrentPlatformSession(
    create: suspend () -> S,
    isCurrent: suspend () -> Boolean,
    close: suspend (S) -> Unit,
): S? {
    val session = create()
    val current = try {
        isCurrent()
    } catch (failure: Throwable) {
        try {
            withContext(NonCancellable) { close(session) }
        } catch (cleanupFailure: Throwable) {
            failure.addSuppressed(cleanupFailure)
        }
        throw failure
    }
    // A false check means the new session is not current, so it is closed and null returned; a
    // close failure here propagates on its own because no earlier failure exists.
    if (current) {
        return session
    }
    withContext(NonCancellable) { close(session) }
    return null
}

internal suspend fun <T> completeLoadedPlatformOperation(
    platformMutex: Mutex,
    load: suspend () -> LoadedPlatformOperation<T>,
    cancelPreparation: suspend () -> Unit,
    cleanup: suspend () -> Unit,
): T {
    var loaded: LoadedPlatformOperation<T>? = null
    var firstFailure: Throwable? = null
    try {
        return try {
            val loadedOperation = load().also { loaded = it }
            // The lock covers only starting and preparing; the returned operation runs after the
            // lock is released.
            val operation = platformMutex.withLock {
                if (loadedOperation.requiresPlatform && loadedOperation.isCurrent()) {
                    loadedOperation.startPlatform()
                }
                loadedOperation.prepare()
            }
            operation()
        } catch (failure: Throwable) {
            firstFailure = failure
            try {
                withContext(NonCancellable) {
                    // Prefer the loaded operation's own cancel, else the fallback.
                    val cancel = loaded?.cancel
                    // When load itself threw, loaded is still null, so the fallback cancel runs.
                    if (cancel != null) cancel() else cancelPreparation()
                }
            } catch (cancellationFailure: Throwable) {
                failure.addSuppressed(cancellationFailure)
            }
            throw failure
        }
    } finally {
        // Cleanup always runs under the platform lock, even when cancelled.
        try {
            withContext(NonCancellable) { platformMutex.withLock { cleanup() } }
        } catch (cleanupFailure: Throwable) {
            // With no earlier failure, for example after a successful operation, the cleanup error
            // is thrown in place of the result.
            val primary = firstFailure ?: throw cleanupFailure
            primary.addSuppressed(cleanupFailure)
        }
    }
}

/**
 * Platform start is skipped and both cancel steps do nothing, so only prepare, the operation and
 * cleanup have effect.
 */
internal suspend fun <T> completePreparedPlatformOperation(
    platformMutex: Mutex,
    prepare: suspend () -> (suspend () -> T),
    cleanup: suspend () -> Unit,
): T = completeLoadedPlatformOperation(
    platformMutex = platformMutex,
    load = {
        LoadedPlatformOperation(
            requiresPlatform = false,
            isCurrent = { true },
            startPlatform = {},
            prepare = prepare,
            cancel = {},
        )
    },
    cancelPreparation = {},
    cleanup = cleanup,
)
