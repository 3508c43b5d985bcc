package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceBundleLookupResult
import com.taltavex.core.network.RecipientDeviceKeyBundle
import java.util.concurrent.CancellationException

class RuntimeCallCoordinator :
    OutgoingCallControlRuntime,
    IncomingCallOfferRuntime,
    CallIceRuntime {
    private var state: CallState
    private var incomingPeerDevice: RecipientDeviceKeyBundle? = null

    private var incomingPeerBinding: CallPeerDeviceSetBinding? = null

    private var incomingAdmittedTrustLevel: CallPeerTrustLevel? = null

    /**
     * Checks the ringing incoming call, re-authorizes the peer's trust and device set,
     * creates the answer and prepares its dispatch. A cancellation while answering fails the call closed.
     */
    private suspend fun prepareAcceptIncomingLocked(
        callId: CallId,
        preparationInputs: PreparationInputs,
        defer: (PreparedCallOperation<IncomingCallLocalControlResult>) -> Unit,
    ): IncomingCallLocalControlResult {
        if (state.callId != callId) return IncomingCallLocalControlResult.Rejected("WRONG_CALL", state)
        if (state.phase != CallPhase.INCOMING_RINGING) return IncomingCallLocalControlResult.Rejected("ILLEGAL_TRANSITION", state)
        // Missing incoming context returns without tearing down the call.
        val peerAccountId = state.peerAccountId ?: return missingIncomingContext()
        val signal = incomingPeerDevice ?: return missingIncomingContext()
        val binding = incomingPeerBinding ?: return missingIncomingContext()
        val originalAdmittedTrust = incomingAdmittedTrustLevel ?: return missingIncomingContext()

        val devices = when (val lookup = preparationInputs.directory) {
            is RecipientDeviceBundleLookupResult.Ready -> lookup
            RecipientDeviceBundleLookupResult.NoActiveDevices -> {
                terminateAndCleanup(
                    callId,
                    CallEvent.SecurityChanged(callId),
                )
                return IncomingCallLocalControlResult.Rejected("CALL_PEER_DEVICE_SET_CHANGED", state)
            }

            is RecipientDeviceBundleLookupResult.Failure -> {
                // A non-permanent lookup failure returns a retryable failure and leaves the call
                // ringing; only a permanent one ends it.
                if (!lookup.permanent) {
                    return IncomingCallLocalControlResult.Failed(lookup.code, true, state)
                }
                terminateAndCleanup(
                    callId,
                    CallEvent.SecurityChanged(callId),
                )
                return IncomingCallLocalControlResult.Rejected(lookup.code, state)
            }
        }
        val trust = safeTrustAuthorize(peerAccountId, devices)
        val currentTrust = when (trust) {
            is CallSetupTrustResult.Allowed -> trust
            is CallSetupTrustResult.Rejected -> {
                // Same split as the lookup: a temporary trust rejection keeps the call ringing for
                // a retry, a permanent one ends it.
                if (!trust.permanent) {
                    return IncomingCallLocalControlResult.Failed(trust.code, true, state)
                }
                terminateAndCleanup(
                    callId,
                    CallEvent.SecurityChanged(callId),
                )
                return IncomingCallLocalControlResult.Rejected(trust.code, state)
            }
        }
        // A call admitted at VERIFIED_EXACT must still be VERIFIED_EXACT now; other admitted
        // levels are not compared here.
        if (originalAdmittedTrust == CallPeerTrustLevel.VERIFIED_EXACT &&
            currentTrust.trustLevel != CallPeerTrustLevel.VERIFIED_EXACT
        ) {
            terminateAndCleanup(
                callId,
                CallEvent.SecurityChanged(callId),
            )
            return IncomingCallLocalControlResult.Rejected("CALL_PEER_TRUST_DOWNGRADED", state)
        }

        // The answer goes only to the device the offer came from, matched by address in the fresh
        // directory.
        val recipientDevice = devices.devices.firstOrNull { it.address == signal.address }
        // A binding check that throws counts as a changed device set.
        val bindingCurrent =
            try {
                binding.matches(peerAccountId, devices.devices)
            } catch (error: Exception) {
                false
            }
        // Either a changed device set or a vanished signalling device ends the call instead of
        // answering a different set.
        if (!bindingCurrent || recipientDevice == null) {
            terminateAndCleanup(
                callId,
                CallEvent.SecurityChanged(callId),
            )
            return IncomingCallLocalControlResult.Rejected("CALL_PEER_DEVICE_SET_CHANGED", state)
        }
        if (!admissionCurrent()) {
            terminateAndCleanup(
                callId,
                CallEvent.SecurityChanged(callId),
            )
            return IncomingCallLocalControlResult.Rejected("CALL_ADMISSION_REVOKED", state)
        }
        try {
            return when (val answer = safeCreateIncomingAnswer(callId)) {
                is WebRtcIncomingAnswerResult.Ready -> {
                    val accepted = applyRequired(
                        RavenCallStateMachine.transition(
                            state,
                            CallEvent.LocalAccept(callId),
                        ),
                    ) ?: return IncomingCallLocalControlResult.Rejected("ILLEGAL_TRANSITION", state)
                    // State moves to the accepted phase before the dispatch is prepared; sending
                    // is left to the caller through defer.
                    setState(accepted)
                    val prepared = prepareIncomingDispatchLocked(
                        callId,
                        recipientDevice,
                        CallSignalBody.Answer(answer.sessionDescription),
                        CallPhase.NEGOTIATING,
                    )
                    defer(prepared)
                    prepared.localResult
                }
                is WebRtcIncomingAnswerResult.Failed -> {
                    terminateAndCleanup(
                        callId,
                        CallEvent.TransportFailed(callId),
                    )
                    // A failed answer has already ended the call, so it is reported as not
                    // retryable.
                    IncomingCallLocalControlResult.Failed(answer.code, false, state)
                }
            }
        } catch (cancelled: CancellationException) {
            // Cancellation still tears the call down before the exception is rethrown, so a
            // cancelled accept never leaves a half-answered call and the coroutine still sees the
            // cancellation.
            failClosedAfterCancellation(callId, CallEvent.TransportFailed(callId))
            throw cancelled
        }
    }
}
