package com.taltavex.core.calls

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AutomaticMediaKeyCallRuntime(
    private val delegate: MediaKeyAwareCallRuntime
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime, CallMediaKeyRuntime, RecoverableIncomingCallOfferRuntime {
    private val mutex = Mutex()
    /**
     * Guarded by mutex, which is not reentrant; functions ending in Locked expect it already held.
     */
    private var activeToken: LiveToken? = null

    private suspend fun tokenCurrent(token: LiveToken): Boolean = mutex.withLock { isCurrentLocked(token) }

    // Cleanup must finish even when the caller has been cancelled.
    private suspend fun guardedCleanup(token: LiveToken) = withContext(NonCancellable) {
        // The identity check keeps a late completion from an older call from cleaning up a newer
        // one.
        mutex.withLock { if (activeToken === token) cleanupTerminalLocked() }
    }

    private fun <T : Any?> trackedLocked(token: LiveToken, operation: PreparedCallOperation<T>): PreparedCallOperation<T> = operation.afterCompletion { guardedCleanup(token) }

    private suspend fun failCurrentLocked(token: LiveToken): CallState {
        if (activeToken === token) {
            // The token is invalidated whether securityChanged succeeds or throws, so a failed
            // notification never leaves the call active; the error still propagates.
            try {
                delegate.securityChanged(token.callId)
            } catch (error: Throwable) {
                invalidateLocked()
                throw error
            }
            invalidateLocked()
        }
        return delegate.currentState()
    }

    // Fails the still-active call without letting cancellation interrupt it; failures are ignored.
    private suspend fun failCancelled(token: LiveToken) = withContext(NonCancellable) {
        mutex.withLock {
            if (activeToken !== token) return@withLock
            runCatching { failCurrentLocked(token) }
            Unit
        }
    }

    private suspend inline fun safeAdvertisement(send: suspend () -> AutomaticMediaKeyDispatchResult): AutomaticMediaKeyDispatchResult = try {
        send()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        AutomaticMediaKeyDispatchResult.Failed("CALL_MEDIA_KEY_SIGNAL_DISPATCH_FAILED", false)
    }
}
