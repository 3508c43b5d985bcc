package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The mutex is passed in, so every instance that shares it serializes its remote-answer starts.
 */
class AutomaticMediaKeyCallRuntime internal constructor(
    private val delegate: MediaKeyAwareCallRuntime,
    private val mutex: Mutex,
) : OutgoingCallControlRuntime,
    IncomingCallOfferRuntime,
    CallIceRuntime,
    CallMediaKeyRuntime,
    RecoverableIncomingCallOfferRuntime {
    override suspend fun onRemoteAnswer(
        callId: CallId,
        sessionDescription: String,
    ): CallCoordinatorEventResult {
        // A stale operation is rejected with the current state attached.
        return readyLocal(callId, onStale = { state -> CallCoordinatorEventResult.Rejected(reason = "CALL_OPERATION_STALE", state = state) }) {
            delegate.onRemoteAnswer(callId, sessionDescription)
        }
    }

    override suspend fun onRemoteAnswer(
        sender: MessagingDeviceAddress,
        callId: CallId,
        sessionDescription: String,
    ): CallCoordinatorEventResult {
        // The steps must run in this order: begin, load, prepare, complete. Only the begin step
        // takes the mutex inside this method.
        return beginRemoteAnswer(sender, callId, sessionDescription)
            .load()
            .prepare()
            .complete()
    }

    /**
     * Starts the delegate's remote answer preparation under the call mutex, only while the
     * outgoing call is dialing or ringing.
     */
    suspend fun beginRemoteAnswer(
        sender: MessagingDeviceAddress,
        callId: CallId,
        sessionDescription: String,
    ): CallPreparation<CallCoordinatorEventResult> = mutex.withLock {
        // A matching call ID in any other phase is an ILLEGAL_TRANSITION. A different call ID, or
        // no current call at all, is WRONG_CALL.
        beginReadyControlLocked(
            callId = callId,
            isExpectedPhase = { state ->
                state.phase == CallPhase.OUTGOING_DIALING ||
                    state.phase == CallPhase.OUTGOING_RINGING
            },
            onWrongCall = { state ->
                CallCoordinatorEventResult.Rejected(
                    reason = if (state.callId != null && callId.equals(state.callId)) {
                        "ILLEGAL_TRANSITION"
                    } else {
                        "WRONG_CALL"
                    },
                    state = state,
                )
            },
            onStale = { state ->
                CallCoordinatorEventResult.Rejected(
                    reason = "CALL_OPERATION_STALE",
                    state = state,
                )
            },
        ) {
            // Generation checking is off here. A result counts as applied only when it is Applied,
            // and a stale outcome is rejected as CALL_OPERATION_STALE.
            wrapPreparationLocked(
                delegate.beginRemoteAnswer(sender, callId, sessionDescription),
                checkGeneration = false,
                isApplied = { result -> result is CallCoordinatorEventResult.Applied },
                onStale = { state ->
                    CallCoordinatorEventResult.Rejected(
                        reason = "CALL_OPERATION_STALE",
                        state = state,
                    )
                },
                recovery = { state, result -> beginRemoteAnswerRecovery(state, result) },
            )
        }
    }

    override suspend fun onRemoteIceCandidate(
        sender: MessagingDeviceAddress,
        callId: CallId,
        candidate: CallSignalBody.IceCandidate,
    ): CallIceRuntimeResult {
        return readyLocal(callId, { CallIceRuntimeResult.Rejected("CALL_OPERATION_STALE") }, false) {
            delegate.onRemoteIceCandidate(sender, callId, candidate)
        }
    }

    override suspend fun onLocalIceCandidate(
        callId: CallId,
        candidate: CallSignalBody.IceCandidate,
    ): CallIceRuntimeResult = localIceCandidate(callId, candidate, expectedCallGeneration = null)

    /**
     * Forwards the caller's expected generation, while onLocalIceCandidate passes null.
     */
    internal suspend fun onLocalIceCandidateIfCurrent(
        callId: CallId,
        expectedCallGeneration: Long,
        candidate: CallSignalBody.IceCandidate,
    ): CallIceRuntimeResult = localIceCandidate(
        callId,
        candidate,
        expectedCallGeneration = expectedCallGeneration,
    )
}
