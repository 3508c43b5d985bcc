package com.taltavex.core.calls

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AutomaticMediaKeyCallRuntime(
    private val delegate: MediaKeyAwareCallRuntime,
) : OutgoingCallControlRuntime,
    IncomingCallOfferRuntime,
    CallIceRuntime,
    CallMediaKeyRuntime,
    RecoverableIncomingCallOfferRuntime {

    /**
     * Guards retirementLease and activeToken; helpers suffixed Locked expect it to be held
     * already, and since Mutex is not reentrant they must not lock it again.
     */
    private val mutex = Mutex()
    private var retirementLease: CallRuntimeRetirementLease? = null
    private var activeToken: LiveToken? = null

    // Rejects the accept when the call's control generation no longer matches the caller's view.
    override suspend fun beginAcceptIncomingIfCurrent(callId: CallId, expectedGeneration: Long): CallPreparation<IncomingCallLocalControlResult> = mutex.withLock {
        if (!controlMatchesLocked(callId, expectedGeneration)) return@withLock CallPreparation.immediate(
            PreparedCallOperation(IncomingCallLocalControlResult.Rejected("CALL_CONTROL_STALE", delegate.currentState()))
        )
        // Still inside withLock, so the generation check and the accept cannot interleave with
        // other calls.
        beginAcceptIncomingLocked(callId)
    }

    // Uses the recoverable path only when the active token belongs to this call and carries an invitation.
    private suspend fun beginAcceptIncomingLocked(callId: CallId): CallPreparation<IncomingCallLocalControlResult> {
        // Once a retirement lease is set, no new accept starts; the caller gets the delegate's
        // current state with the rejection.
        if (retirementLease != null) return CallPreparation.immediate(
            PreparedCallOperation(IncomingCallLocalControlResult.Rejected("CALL_RUNTIME_RETIRING", delegate.currentState()))
        )
        val token = activeToken?.takeIf { it.callId == callId && it.invitation != null }
        return if (token != null) beginRecoverableAcceptLocked(token) else beginAcceptLocked(callId)
    }

}
