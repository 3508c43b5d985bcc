package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlin.collections.ArrayDeque

class WithdrawalAwareCallRuntime(
    private val delegate: RuntimeCallCoordinator,
) : OutgoingCallControlRuntime,
    IncomingCallOfferRuntime,
    CallIceRuntime {
    private var outgoingCallId: CallId? = null
    private var withdrawals: OutgoingPeerWithdrawalTracker? = null
    private val bufferedLocalIce = ArrayDeque<CallSignalBody.IceCandidate>()

    private suspend fun handleRemoteWithdrawal(
        peer: MessagingDeviceAddress,
        callId: CallId,
        reject: Boolean,
    ): CallCoordinatorEventResult {
        // With no tracker for this call ID, the withdrawal goes straight to the delegate without
        // per-peer accounting.
        val tracker =
            trackerFor(callId)
                ?: return if (reject) {
                    delegate.onRemoteReject(peer, callId)
                } else {
                    delegate.onRemoteHangup(peer, callId)
                }
        return when (val decision = tracker.withdraw(peer)) {
            // Other peers are still outstanding, so the delegate is not told of this withdrawal
            // and the current state is reported as applied.
            OutgoingPeerWithdrawalDecision.ContinueWaiting -> {
                CallCoordinatorEventResult.Applied(delegate.currentState())
            }
            OutgoingPeerWithdrawalDecision.TerminateAllWithdrawn,
            OutgoingPeerWithdrawalDecision.TerminateSelectedPeer,
            -> {
                val result =
                    if (reject) {
                        delegate.onRemoteReject(peer, callId)
                    } else {
                        delegate.onRemoteHangup(peer, callId)
                    }
                // The outgoing context is kept unless the delegate's result reaches TERMINATED or
                // IDLE, even when that result is Rejected.
                clearIfTerminal(result.state())
                result
            }
            // The delegate is never called for this peer, so the call state is left as it was.
            OutgoingPeerWithdrawalDecision.RejectWrongDevice -> {
                rejectControl("CALL_RUNTIME_WRONG_DEVICE")
            }
        }
    }

    private fun trackerFor(callId: CallId): OutgoingPeerWithdrawalTracker? =
        withdrawals?.takeIf { outgoingCallId == callId }

    private fun isTrackedOutgoing(callId: CallId): Boolean =
        outgoingCallId == callId &&
            withdrawals != null

    private suspend fun rejectControl(code: String): CallCoordinatorEventResult.Rejected =
        CallCoordinatorEventResult.Rejected(code, delegate.currentState())

    private fun clearIfTerminal(state: CallState) {
        if (state.phase == CallPhase.TERMINATED || state.phase == CallPhase.IDLE) {
            clearOutgoingContext()
        }
    }

    /**
     * The call ID, tracker and buffered ICE are reset together, so no buffered candidate outlives
     * the outgoing call it belongs to.
     */
    private fun clearOutgoingContext() {
        outgoingCallId = null
        withdrawals = null
        bufferedLocalIce.clear()
    }

    private fun CallCoordinatorEventResult.state(): CallState =
        when (this) {
            is CallCoordinatorEventResult.Applied -> state
            is CallCoordinatorEventResult.Rejected -> state
        }

    private companion object
}
