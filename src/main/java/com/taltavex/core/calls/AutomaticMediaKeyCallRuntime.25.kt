package com.taltavex.core.calls

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AutomaticMediaKeyCallRuntime(
    private val delegate: MediaKeyAwareCallRuntime,
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime, CallMediaKeyRuntime,
    RecoverableIncomingCallOfferRuntime {
    private val mutex = Mutex()
    private var activeToken: LiveToken? = null

    private suspend fun platformLost(binding: PreparationBinding) {
        val preparedHangup = mutex.withLock {
            val token = binding.token
            if (binding.cancelled || token == null || !isCurrentLocked(token)) return@withLock null
            val prepared = delegate.prepareHangup(token.callId)
            cleanupTerminalLocked()
            prepared
        }
        // Peer notification runs after the lock is released, so other callers are not held up
        // while it happens.
        preparedHangup?.notifyPeer()
    }

    private suspend fun <T> beginReadyControlLocked(
        callId: CallId,
        allowed: (CallState) -> Boolean,
        rejected: (CallState) -> T,
        stale: (CallState) -> T,
        begin: suspend () -> CallPreparation<T>,
    ): CallPreparation<T> {
        val current = delegate.currentState()
        // A state with no call id also counts as rejected.
        if (current.callId?.equals(callId) != true || !allowed(current)) {
            return CallPreparation.immediate(PreparedCallOperation(rejected(current)))
        }
        val token = activeToken?.takeIf { it.callId.equals(callId) } ?: return begin()
        if (token.advertisementReady) return begin()
        // The advertisement is not ready yet: the control is started later, and the started
        // preparation is remembered so that a cancellation can reach it.
        var selected: CallPreparation<T>? = null
        return CallPreparation(
            current,
            {
                val next = mutex.withLock {
                    // Identity rather than equality: a replaced token, even one for the same call,
                    // counts as stale and yields the stale result.
                    if (activeToken !== token) {
                        return@withLock null
                    }
                    begin().also { selected = it }
                }
                next?.execute() ?: PreparedCallOperation(stale(delegate.currentState()))
            },
            {
                // Read under the lock so a preparation stored by execute is seen; cancelling
                // before execute finds null and does nothing.
                val next = mutex.withLock { selected }
                next?.cancel()
            },
        )
    }
}
