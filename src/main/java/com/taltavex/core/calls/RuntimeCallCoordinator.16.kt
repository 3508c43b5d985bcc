package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows one part of the RuntimeCallCoordinator class: the handling of remote and local ICE
// candidates under the call mutex. The members declared in other parts that this part uses are:
//   private fun activeIceAffinity(): CallIcePeerAffinity?
//   private fun canApplyRemoteIceNow(phase: CallPhase): Boolean
//   private suspend fun safeAddRemoteIce(callId: CallId, candidate: CallSignalBody.IceCandidate): WebRtcRemoteIceResult
//   suspend fun prepareLocalIceCandidateLocked(callId: CallId, candidate: CallSignalBody.IceCandidate, onPrepared: (PreparedCallOperation<CallIceRuntimeResult>) -> Unit): CallIceRuntimeResult
class RuntimeCallCoordinator(
    private val pendingRemoteIce: PendingRemoteIceBuffer,
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {
    internal val mutex: Mutex = Mutex()
    internal var state: CallState = CallState.idle()

    override suspend fun onRemoteIceCandidate(
        sender: MessagingDeviceAddress,
        callId: CallId,
        candidate: CallSignalBody.IceCandidate,
    ): CallIceRuntimeResult = mutex.withLock {
        val exactCallId = state.callId
        // A null state callId also counts as a wrong call.
        if (exactCallId == null || exactCallId != callId) {
            return@withLock CallIceRuntimeResult.Rejected("CALL_ICE_WRONG_CALL")
        }

        if (state.phase == CallPhase.IDLE || state.phase == CallPhase.TERMINATED) {
            return@withLock CallIceRuntimeResult.Rejected("CALL_ICE_ILLEGAL_PHASE")
        }

        val affinity = activeIceAffinity()
            ?: return@withLock CallIceRuntimeResult.Rejected("CALL_ICE_CONTEXT_MISSING")

        when (affinity.remoteDecision(sender)) {
            RemoteIceAffinityDecision.Reject ->
                return@withLock CallIceRuntimeResult.Rejected("CALL_ICE_WRONG_DEVICE")
            // Candidates from a device not yet confirmed are held only while an outgoing call is
            // dialing or ringing; in any other phase they are rejected.
            RemoteIceAffinityDecision.BufferUntilAnswer -> {
                if (state.phase != CallPhase.OUTGOING_DIALING && state.phase != CallPhase.OUTGOING_RINGING) {
                    return@withLock CallIceRuntimeResult.Rejected("CALL_ICE_ILLEGAL_PHASE")
                }

                // A full buffer rejects the candidate instead of dropping it silently.
                if (!pendingRemoteIce.add(sender, candidate)) {
                    return@withLock CallIceRuntimeResult.Rejected("CALL_ICE_BUFFER_FULL")
                }
                return@withLock CallIceRuntimeResult.Buffered
            }
            RemoteIceAffinityDecision.Apply -> Unit
        }

        // An accepted device alone is not enough; the current phase must also allow applying now.
        if (!canApplyRemoteIceNow(state.phase)) {
            return@withLock CallIceRuntimeResult.Rejected("CALL_ICE_ILLEGAL_PHASE")
        }

        // The WebRTC failure code and retryable flag are passed through unchanged.
        when (val result = safeAddRemoteIce(callId, candidate)) {
            WebRtcRemoteIceResult.Applied -> CallIceRuntimeResult.Applied
            is WebRtcRemoteIceResult.Failed -> CallIceRuntimeResult.Failed(result.code, result.retryable)
        }
    }

    /**
     * complete() runs only after prepareLocalIceCandidate has returned, so any deferred work it
     * triggers runs after the mutex is released.
     */
    override suspend fun onLocalIceCandidate(
        callId: CallId,
        candidate: CallSignalBody.IceCandidate,
    ): CallIceRuntimeResult = prepareLocalIceCandidate(callId, candidate).complete()

    internal suspend fun prepareLocalIceCandidate(
        callId: CallId,
        candidate: CallSignalBody.IceCandidate,
    ): PreparedCallOperation<CallIceRuntimeResult> = mutex.withLock {
        var deferred: PreparedCallOperation<CallIceRuntimeResult>? = null
        // The callback may register a deferred operation; the last one it registers replaces any
        // earlier one and is returned in place of the plain result.
        val result = prepareLocalIceCandidateLocked(callId, candidate) { operation ->
            deferred = operation
        }
        // Without a registered operation, the result is wrapped with no deferred work.
        deferred ?: PreparedCallOperation(result)
    }

}
