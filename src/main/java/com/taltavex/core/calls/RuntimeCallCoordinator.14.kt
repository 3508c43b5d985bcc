package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceKeyBundle
import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.concurrent.CancellationException

class RuntimeCallCoordinator(
    private val webRtcController: CallWebRtcController
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {
    internal lateinit var state: CallState

    private val pendingRemoteIce = PendingRemoteIceBuffer()
    private var lifecycleToken: Any = newCallRuntimeLifecycleToken()

    private var outgoingOutboundSequence: CallSequenceCounter? = null
    private var outgoingIceAffinity: CallIcePeerAffinity? = null

    private var outgoingPeerDevices: List<RecipientDeviceKeyBundle> = emptyList()

    private suspend fun prepareRemoteAnswerLocked(
        sender: MessagingDeviceAddress,
        callId: CallId,
        answerSdp: String,
        inputs: PreparationInputs,
        defer: (PreparedCallOperation<CallCoordinatorEventResult>) -> Unit
    ): CallCoordinatorEventResult {
        if (state.callId != callId) {
            return rejectEvent("WRONG_CALL")
        }
        if (state.phase != CallPhase.OUTGOING_DIALING && state.phase != CallPhase.OUTGOING_RINGING) {
            return rejectEvent("ILLEGAL_TRANSITION")
        }
        revalidateOutgoingSelection(callId, sender, inputs.directory)?.let { code ->
            return rejectEvent(code)
        }
        val affinity = outgoingIceAffinity ?: return rejectEvent("CALL_OUTGOING_CONTEXT_MISSING")
        // An answer from a device other than the affined peer ends the whole call as a security
        // change, not just a rejected event.
        if (!affinity.selectOutgoingPeer(sender)) {
            terminateAndCleanup(callId, CallEvent.SecurityChanged(callId))
            return rejectEvent("CALL_ANSWER_DEVICE_MISMATCH")
        }
        when (val applied = try {
            webRtcController.applyRemoteAnswer(callId, answerSdp)
        } catch (error: CancellationException) {
            failClosedAfterCancellation(callId, CallEvent.TransportFailed(callId))
            throw error
        } catch (error: Exception) {
            // Other errors become a Failed result so the call is torn down below.
            WebRtcRemoteAnswerResult.Failed("WEBRTC_REMOTE_ANSWER_FAILED", true)
        }) {
            is WebRtcRemoteAnswerResult.Failed -> {
                terminateAndCleanup(callId, CallEvent.TransportFailed(callId))
                return CallCoordinatorEventResult.Rejected(applied.code, state)
            }
            else -> Unit
        }
        val transition = applyTransition(RavenCallStateMachine.transition(state, CallEvent.RemoteAnswer(callId)))
        if (transition is CallCoordinatorEventResult.Rejected) return transition
        // Only candidates buffered from the answering device are applied, and only after the
        // answer transition. One failed candidate ends the call.
        pendingRemoteIce.drainSelected(sender).forEach { candidate ->
            when (val ice = safeAddRemoteIce(callId, candidate)) {
                WebRtcRemoteIceResult.Applied -> Unit
                is WebRtcRemoteIceResult.Failed -> {
                    terminateAndCleanup(callId, CallEvent.TransportFailed(callId))
                    return CallCoordinatorEventResult.Rejected(ice.code, state)
                }
            }
        }
        val capturedLifecycleToken = lifecycleToken
        val capturedDispatcher = newOutboundDispatcher()
        val sequenceCounter = outgoingOutboundSequence
        // The other devices of the peer that did not answer get a cancel signal.
        val cancellationAttempts = outgoingPeerDevices
            .filter { peer -> peer.address != sender }
            .mapNotNull { peer ->
                val reservation = try {
                    // Sequence numbers are reserved now, while preparing, not when sending. A peer
                    // whose reservation throws, or that has no counter, gets no cancel.
                    sequenceCounter?.reserve()
                } catch (error: Exception) {
                    null
                } ?: return@mapNotNull null
                peer to reservation
            }
        defer(PreparedCallOperation(transition) {
            // Identity check: if the runtime lifecycle changed after this answer was prepared, the
            // cancel signals are dropped instead of being sent for a stale call.
            if (lifecycleToken === capturedLifecycleToken) {
                cancellationAttempts.forEach { (peer, reservation) ->
                    capturedDispatcher.sendBestEffort(
                        peerAddress = peer.address,
                        peerDeviceSignKey = peer.signKey(),
                        bundleExpiresAt = peer.expiresAt,
                        payload = CallSignalPayload(callId, CallSignalBody.Cancel),
                        sequence = reservation
                    )
                }
            }
        })
        return transition
    }
}
