package com.taltavex.core.calls

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AutomaticMediaKeyCallRuntime internal constructor(
    private val delegate: MediaKeyAwareCallRuntime,
    private val transport: CallMediaKeyAdvertisementTransport,
    private val mutex: Mutex,
) : OutgoingCallControlRuntime,
    IncomingCallOfferRuntime,
    CallIceRuntime by delegate,
    CallMediaKeyRuntime by delegate,
    RecoverableIncomingCallOfferRuntime by delegate {

    private var activeToken: LiveToken? = null
    private var callGeneration = 0L
    private var liveTrustContext: LiveCallTrustContext? = null

    internal suspend fun shutdownPreparations() {
        // NonCancellable keeps a cancelled caller from skipping the lock or the cleanup, which
        // would leave a stale token bound.
        withContext(NonCancellable) {
            mutex.withLock {
                try {
                    delegate.shutdownPreparations()
                } finally {
                    // Runs even if the delegate throws.
                    cleanupTerminalLocked()
                }
            }
        }
    }

    // While the call is idle, a pending preparation counts as the current state.
    private suspend fun stateOrReservationLocked(): CallState {
        val current = delegate.currentState()
        if (current.phase != CallPhase.IDLE) return current
        return delegate.pendingPreparationSnapshot() ?: current
    }

    private fun bindLocked(callId: CallId): LiveToken {
        // Earlier waiters get false and their transport context is forgotten before the new call
        // is bound.
        invalidateLocked()
        // Checked before incrementing, so overflow fails loudly instead of wrapping.
        check(callGeneration < Long.MAX_VALUE) { "Call generation exhausted" }
        callGeneration += 1
        val token = LiveToken(
            callId,
            transport.beginCall(callId),
        )
        activeToken = token
        return token
    }

    private fun readyLocked(token: LiveToken) {
        // Only the bound token may become ready; a stale token throws.
        check(activeToken === token)
        // Control readiness is completed before advertisement readiness.
        controlReadyLocked(token)
        token.advertisementReady = true
        token.readiness.complete(true)
    }

    private fun controlReadyLocked(token: LiveToken) {
        check(activeToken === token)
        // Stays null when the transport is not a LiveCallTrustContextSource.
        liveTrustContext = (transport as? LiveCallTrustContextSource)?.trustContextFor(token.callId)
        token.controlReady = true
        token.controlReadiness.complete(true)
    }

    private fun invalidateLocked() {
        liveTrustContext = null
        val previous = activeToken
        activeToken = null
        previous?.readiness?.complete(false)
        previous?.controlReadiness?.complete(false)
        previous?.pendingLocalIce?.clear()
        previous?.let { transport.forget(it.transportContext) }
    }

    private suspend fun <T> terminalLocal(action: suspend () -> T): T = withContext(NonCancellable) {
        mutex.withLock {
            try {
                action()
            } finally {
                cleanupTerminalLocked()
            }
        }
    }

    // Drops the live token once the call has ended or nothing is left pending.
    private suspend fun cleanupTerminalLocked() {
        when (delegate.currentState().phase) {
            CallPhase.TERMINATED -> invalidateLocked()
            CallPhase.IDLE -> {
                if (delegate.pendingPreparationSnapshot() == null) invalidateLocked()
            }

            else -> Unit
        }
    }

    private suspend fun isCurrentLocked(token: LiveToken): Boolean {
        // Identity check: a replaced token with the same call id still counts as stale.
        if (activeToken !== token) return false
        val current = stateOrReservationLocked()
        return current.callId == token.callId &&
            current.phase != CallPhase.IDLE &&
            current.phase != CallPhase.TERMINATED
    }

}
