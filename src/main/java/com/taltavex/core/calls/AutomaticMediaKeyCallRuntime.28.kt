package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Stale-operation guards: they take the shared lock and report a stale outgoing start or an
// incoming offer that can no longer proceed, together with the delegate's current call state.
class AutomaticMediaKeyCallRuntime(
    internal val delegate: MediaKeyAwareCallRuntime,
) : OutgoingCallControlRuntime,
    IncomingCallOfferRuntime,
    CallIceRuntime,
    CallMediaKeyRuntime,
    RecoverableIncomingCallOfferRuntime {

    /**
     * kotlinx Mutex is not reentrant, so code already holding it must call the Locked variants;
     * calling withLock again would suspend forever.
     */
    internal val mutex = Mutex()

    internal suspend fun staleOutgoing(): OutgoingCallStartResult = mutex.withLock {
        staleOutgoingLocked()
    }

    /**
     * The caller must already hold mutex. Unlike the offer results, a stale outgoing start is
     * reported as not retryable.
     */
    internal suspend fun staleOutgoingLocked(): OutgoingCallStartResult = OutgoingCallStartResult.Failed(
        "CALL_OPERATION_STALE",
        retryable = false,
        state = delegate.currentState(),
    )

    private suspend fun staleOffer(sender: MessagingDeviceAddress, callId: String): IncomingCallOfferResult =
        mutex.withLock {
            staleOfferLocked(sender, callId)
        }

    // A pending terminal commit means the offer failed; otherwise it is rejected as stale.
    private suspend fun staleOfferLocked(sender: MessagingDeviceAddress, callId: String): IncomingCallOfferResult {
        // Both outcomes stay retryable; only the result type and reason code differ.
        return if (delegate.terminalCommitPending(sender, callId)) {
            IncomingCallOfferResult.Failed(
                "CALL_TERMINAL_COMMIT_FAILED",
                retryable = true,
                state = delegate.currentState(),
            )
        } else {
            IncomingCallOfferResult.Rejected("CALL_OPERATION_STALE", retryable = true, state = delegate.currentState())
        }
    }
}
