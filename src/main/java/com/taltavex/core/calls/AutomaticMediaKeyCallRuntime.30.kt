package com.taltavex.core.calls

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AutomaticMediaKeyCallRuntime(
    private val delegate: MediaKeyAwareCallRuntime,
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime, CallMediaKeyRuntime,
    RecoverableIncomingCallOfferRuntime {

    private val mutex = Mutex()
    private var activeToken: LiveToken? = null

    /**
     * Runs [action] under the call mutex once the live token for [callId] (if any) is ready.
     * Returns [stale] applied to the delegate's current state when the transport generation
     * no longer matches, the token was not ready, or the token is no longer current.
     */
    private suspend fun <T> readyLocal(
        callId: CallId,
        stale: (CallState?) -> T,
        requireAdvertisement: Boolean = false,
        expectedCallGeneration: Long? = null,
        action: suspend () -> T,
    ): T {
        val pending = mutex.withLock {
            if (expectedCallGeneration != null && !transportGenerationMatchesLocked(callId, expectedCallGeneration)) {
                return stale(delegate.currentState())
            }
            activeToken?.takeIf { it.callId == callId }
        }
        if (pending != null) {
            // The mutex is released while waiting, so the token may be replaced or cleared
            // meanwhile.
            val ready = readiness(pending, requireAdvertisement).await()
            // Generation, token currency and readiness are all re-checked, since any may have
            // changed during the wait.
            return mutex.withLock {
                if ((expectedCallGeneration != null && !transportGenerationMatchesLocked(callId, expectedCallGeneration)) ||
                    !ready || !isCurrentLocked(pending) || !isReady(pending, requireAdvertisement)
                ) {
                    stale(delegate.currentState())
                } else {
                    // Terminal cleanup runs under the same lock, directly after the action.
                    action().also { cleanupTerminalLocked() }
                }
            }
        }
        // No token for this call, so the action runs without waiting, still behind the generation
        // check.
        return mutex.withLock {
            if (expectedCallGeneration != null && !transportGenerationMatchesLocked(callId, expectedCallGeneration)) {
                return@withLock stale(delegate.currentState())
            }
            action().also { cleanupTerminalLocked() }
        }
    }

}
