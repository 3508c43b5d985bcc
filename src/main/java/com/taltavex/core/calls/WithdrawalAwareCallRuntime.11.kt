package com.taltavex.core.calls

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class WithdrawalAwareCallRuntime(
    private val delegate: RuntimeCallCoordinator,
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {
    /**
     * Pairs each delegate call with the context clearing that follows it, so the clearing always
     * matches the state that call returned.
     */
    private val mutex = Mutex()

    suspend fun hangup(callId: CallId): CallCoordinatorEventResult {
        val prepared = prepareHangup(callId)
        // The peer is notified only after the lock is released, so this step does not hold the
        // lock and, unlike the local cleanup, is not shielded from cancellation.
        return prepared.notifyPeer()
    }

    // Runs under NonCancellable so the lock is taken and local cleanup finishes even if the caller is cancelled.
    internal suspend fun prepareHangup(callId: CallId): PreparedCallHangup =
        withContext(NonCancellable) {
            mutex.withLock {
                delegate.prepareHangup(callId).also { prepared ->
                    clearIfTerminal(prepared.localResult.state())
                }
            }
        }

    suspend fun securityChanged(
        callId: CallId,
    ): CallCoordinatorEventResult = mutex.withLock {
        delegate.securityChanged(callId).also { result ->
            clearIfTerminal(result.state())
        }
    }

    // The outgoing context is cleared only once the delegate reports the call as idle.
    suspend fun reset(): CallCoordinatorEventResult = mutex.withLock {
        delegate.reset().also { result ->
            if (result.state().phase == CallPhase.IDLE) clearOutgoingContext()
        }
    }

    // The outgoing context is cleared only when the reset was applied and left the call idle.
    suspend fun resetTerminated(
        expectedCallId: CallId,
    ): CallCoordinatorEventResult = mutex.withLock {
        delegate.resetTerminated(expectedCallId).also { result ->
            if (result is CallCoordinatorEventResult.Applied &&
                result.state.phase == CallPhase.IDLE
            ) {
                clearOutgoingContext()
            }
        }
    }

}
