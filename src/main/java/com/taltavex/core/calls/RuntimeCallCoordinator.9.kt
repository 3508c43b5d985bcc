package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceKeyBundle
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Coordinates call lifecycle signals. State changes are prepared while holding [mutex].
 */
@Suppress("TooManyFunctions")
class RuntimeCallCoordinator : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {
    private val mutex = Mutex()
    private var state: CallState
    private var preparation: PreparationTicket? = null
    private var incomingRingingPending = false
    private var incomingRingingSent = false
    private var incomingPeerDevice: RecipientDeviceKeyBundle? = null

    suspend fun notifyIncomingRinging(callId: CallId): IncomingCallLocalControlResult =
        prepareNotifyIncomingRinging(callId).complete()

    internal suspend fun prepareNotifyIncomingRinging(
        callId: CallId,
    ): PreparedCallOperation<IncomingCallLocalControlResult> =
        mutex.withLock {
            // Captured through the callback so the prepared dispatch leaves the lock; callers run
            // complete() only after the mutex is released.
            var deferredDispatch: PreparedCallOperation<IncomingCallLocalControlResult>? = null
            val localResult =
                prepareNotifyIncomingRingingLocked(callId) { dispatch -> deferredDispatch = dispatch }
            // Without a deferred dispatch the operation carries only the local result.
            deferredDispatch ?: PreparedCallOperation(localResult)
        }

    // Runs with [mutex] held; a prepared ringing dispatch is handed to [deferDispatch].
    private suspend fun prepareNotifyIncomingRingingLocked(
        callId: CallId,
        deferDispatch: (PreparedCallOperation<IncomingCallLocalControlResult>) -> Unit,
    ): IncomingCallLocalControlResult {
        val snapshot = state
        // A mismatched call id is reported before the phase check.
        if (snapshot.callId != callId) {
            return IncomingCallLocalControlResult.Rejected(
                reason = "WRONG_CALL",
                state = snapshot,
            )
        }
        if (snapshot.phase != CallPhase.INCOMING_RINGING) {
            return IncomingCallLocalControlResult.Rejected(
                reason = "ILLEGAL_TRANSITION",
                state = snapshot,
            )
        }
        // Repeat ringing requests are idempotent: once a ringing signal is sent or pending, report
        // Applied without preparing a second dispatch.
        if (incomingRingingSent || incomingRingingPending) {
            return IncomingCallLocalControlResult.Applied(snapshot)
        }
        // Without the peer's device bundle there is no recipient for the ringing signal, so
        // retrying cannot help.
        val recipient = incomingPeerDevice
            ?: return IncomingCallLocalControlResult.Failed(
                reason = "CALL_INCOMING_CONTEXT_MISSING",
                retryable = false,
                state = snapshot,
            )
        return prepareIncomingDispatchLocked(
            callId,
            recipient,
            CallSignalBody.Ringing,
            CallPhase.INCOMING_RINGING,
        ).also { dispatch ->
            if (dispatch.localResult is IncomingCallLocalControlResult.Applied) {
                // Set under the lock, so a concurrent caller hits the check above instead of
                // dispatching ringing twice; left unset when preparation was not applied.
                incomingRingingPending = true
            }
            deferDispatch(dispatch)
        }.localResult
    }

    suspend fun acceptIncoming(callId: CallId): IncomingCallLocalControlResult =
        prepareAcceptIncoming(callId).complete()

    internal suspend fun prepareAcceptIncoming(
        callId: CallId,
    ): PreparedCallOperation<IncomingCallLocalControlResult> =
        beginAcceptIncoming(callId).load().prepare()

}
