package com.taltavex.core.calls

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class AutomaticMediaKeyCallRuntime(
    private val delegate: MediaKeyAwareCallRuntime,
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime, CallMediaKeyRuntime,
    RecoverableIncomingCallOfferRuntime {

    private val mutex = Mutex()
    private var activeToken: LiveToken? = null

    // Prepares a call operation: checks the transport generation, waits for readiness if needed, and builds
    // the prepared operation with its commit and cancel steps.
    private suspend fun <T> prepareAfterReadiness(
        callId: CallId,
        provisional: (CallState) -> T,
        stale: (CallState) -> T,
        requireAdvertisement: Boolean = true,
        expectedCallGeneration: Long? = null,
        prepare: suspend () -> PreparedCallOperation<T>,
    ): PreparedCallOperation<T> = mutex.withLock {
        if (expectedCallGeneration != null && !transportGenerationMatchesLocked(callId, expectedCallGeneration)) {
            return@withLock PreparedCallOperation(stale(delegate.currentState()))
        }
        val token = activeToken?.takeIf { it.callId == callId }
        // A call with no live token is not gated and is prepared at once, like a ready one.
        if (token == null || isReady(token, requireAdvertisement)) {
            val operation = prepare()
            cleanupTerminalLocked()
            return@withLock trackedLocked(token, operation)
        }
        // Set only by commit once the deferred prepare has run, so cancel before that only fails
        // the token.
        var prepared: PreparedCallOperation<T>? = null
        // The wait for readiness holds no lock, so state may change meanwhile; commit checks the
        // generation, the wait's result, token currency and readiness again before preparing.
        return@withLock PreparedCallOperation(
            visibleDecision = provisional(delegate.currentState()),
            commit = {
                val ready = readiness(token, requireAdvertisement).await()
                mutex.withLock {
                    if (expectedCallGeneration != null &&
                        !transportGenerationMatchesLocked(callId, expectedCallGeneration)
                    ) {
                        return@withLock PreparedCallOperation(stale(delegate.currentState()))
                    }
                    if (!ready) return@withLock PreparedCallOperation(stale(delegate.currentState()))
                    if (!isCurrentLocked(token) || !isReady(token, requireAdvertisement)) {
                        return@withLock PreparedCallOperation(stale(delegate.currentState()))
                    }
                    val operation = prepare()
                    prepared = operation
                    cleanupTerminalLocked()
                    trackedLocked(token, operation)
                }.complete()
            },
            cancel = {
                // The prepared operation is written under the lock, so it is read under it too.
                mutex.withLock { prepared }?.let {
                    try {
                        it.cancel()
                    } catch (cause: Throwable) {
                        failCancelled(token)
                        throw cause
                    }
                }
                failCancelled(token)
            },
        )
    }

    /**
     * The default requires advertisement readiness; false needs only control readiness.
     */
    private fun isReady(token: LiveToken, requireAdvertisement: Boolean): Boolean =
        if (requireAdvertisement) token.advertisementReady else token.controlReady

    private fun readiness(token: LiveToken, requireAdvertisement: Boolean): CompletableDeferred<Boolean> =
        if (requireAdvertisement) token.readiness else token.controlReadiness
}
