package com.taltavex.core.calls

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Incoming-call operations that prepare, accept and begin accepting a ringing call under the mutex.
class AutomaticMediaKeyCallRuntime(
    private val delegate: MediaKeyAwareCallRuntime,
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime by delegate, CallMediaKeyRuntime by delegate,
    RecoverableIncomingCallOfferRuntime {

    /**
     * Serializes state reads and delegate calls so a check and the action taken on it see the same
     * state.
     */
    private val mutex = Mutex()

    suspend fun prepareNotifyIncomingRinging(
        callId: CallId,
    ): PreparedCallOperation<IncomingCallLocalControlResult> {
        // A call that is already ringing waits for readiness; any other state is handed straight to the delegate.
        val notAdmitted = mutex.withLock {
            val current = delegate.currentState()
            if (current.callId == callId && current.phase == CallPhase.INCOMING_RINGING) {
                null
            } else {
                delegate.prepareNotifyIncomingRinging(callId).also { cleanupTerminalLocked() }
            }
        }
        // Non-null means the call was not ringing and the delegate already answered.
        if (notAdmitted != null) return notAdmitted
        return prepareAfterReadiness(
            callId,
            { IncomingCallLocalControlResult.Applied(it) },
            { IncomingCallLocalControlResult.Rejected("CALL_OPERATION_STALE", it) },
            false,
        ) {
            // Asked again because the lock was released after the ringing check.
            delegate.prepareNotifyIncomingRinging(callId)
        }
    }

    suspend fun acceptIncoming(callId: CallId): IncomingCallLocalControlResult =
        prepareAcceptIncoming(callId).complete()

    suspend fun beginAcceptIncoming(
        callId: CallId,
    ): CallPreparation<IncomingCallLocalControlResult> =
        mutex.withLock {
            // The Locked helper relies on this mutex being held.
            beginAcceptIncomingLocked(callId)
        }

}
