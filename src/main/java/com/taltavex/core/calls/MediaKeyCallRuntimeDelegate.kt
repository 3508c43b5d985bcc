package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

public interface MediaKeyCallRuntimeDelegate :
    OutgoingCallControlRuntime,
    IncomingCallOfferRuntime,
    CallIceRuntime {
    public suspend fun reset(): CallCoordinatorEventResult
    public suspend fun startOutgoing(
        peerAccountId: String,
        mediaMode: CallMediaMode,
    ): OutgoingCallStartResult
    public suspend fun acceptIncoming(callId: String): IncomingCallLocalControlResult
    public suspend fun rejectIncoming(callId: String, reason: CallRejectReason): IncomingCallLocalControlResult
    public suspend fun notifyIncomingRinging(callId: String): IncomingCallLocalControlResult
    public suspend fun hangup(callId: String): CallCoordinatorEventResult
    public suspend fun onTransportConnected(callId: String): CallCoordinatorEventResult
    public suspend fun transportFailed(callId: String): CallCoordinatorEventResult
    /**
     * Implementations without a timeout path inherit this rejection; it carries the state read at
     * call time, so the call is reported as unsupported rather than ended.
     */
    public suspend fun timedOut(callId: String): CallCoordinatorEventResult {
        val state = currentState()
        return CallCoordinatorEventResult.Rejected("CALL_TIMEOUT_UNSUPPORTED", state)
    }
    public suspend fun securityChanged(callId: String): CallCoordinatorEventResult
    /**
     * Same default as timedOut: the reset is rejected with the current state, and expectedCallId
     * is ignored.
     */
    public suspend fun resetTerminated(expectedCallId: String): CallCoordinatorEventResult {
        val state = currentState()
        return CallCoordinatorEventResult.Rejected("CALL_BOUND_RESET_UNSUPPORTED", state)
    }

    /**
     * Null means nothing is in preparation, which matches the eager defaults.
     */
    public suspend fun pendingPreparationSnapshot(): CallState? = null

    /**
     * Each default begin* builds its operation eagerly and returns it as immediate, so no
     * preparation is ever left pending.
     */
    public suspend fun beginStartOutgoing(
        peerAccountId: String,
        mediaMode: CallMediaMode,
    ): CallPreparation<OutgoingCallStartResult> = CallPreparation.immediate(
        prepareStartOutgoing(peerAccountId, mediaMode),
    )

    /**
     * The default runs startOutgoing at once and only wraps its finished result, so preparing
     * already performs the side effect.
     */
    public suspend fun prepareStartOutgoing(
        peerAccountId: String,
        mediaMode: CallMediaMode,
    ): PreparedCallOperation<OutgoingCallStartResult> = PreparedCallOperation(startOutgoing(peerAccountId, mediaMode))

    public suspend fun prepareAcceptIncoming(callId: String): PreparedCallOperation<IncomingCallLocalControlResult> {
        return PreparedCallOperation(acceptIncoming(callId))
    }

    public suspend fun beginAcceptIncoming(callId: String): CallPreparation<IncomingCallLocalControlResult> =
        CallPreparation.immediate(prepareAcceptIncoming(callId))

    public suspend fun prepareRejectIncoming(
        callId: String,
        reason: CallRejectReason,
    ): PreparedCallOperation<IncomingCallLocalControlResult> = PreparedCallOperation(rejectIncoming(callId, reason))

    public suspend fun prepareNotifyIncomingRinging(callId: String): PreparedCallOperation<IncomingCallLocalControlResult> {
        return PreparedCallOperation(notifyIncomingRinging(callId))
    }

    public suspend fun prepareHangup(callId: String): PreparedCallHangup = PreparedCallHangup(hangup(callId))

    /**
     * No-op because the default preparations hold nothing that outlives the call that made them.
     */
    public suspend fun shutdownPreparations() = Unit

    public suspend fun beginRemoteOffer(
        sender: MessagingDeviceAddress,
        callId: String,
        mediaMode: CallMediaMode,
        sessionDescription: String,
    ): CallPreparation<IncomingCallOfferResult> = CallPreparation.immediate(
        PreparedCallOperation(onRemoteOffer(sender, callId, mediaMode, sessionDescription)),
    )

    public suspend fun beginRemoteAnswer(
        sender: MessagingDeviceAddress,
        callId: String,
        sessionDescription: String,
    ): CallPreparation<CallCoordinatorEventResult> = CallPreparation.immediate(
        prepareRemoteAnswer(sender, callId, sessionDescription),
    )

    public suspend fun prepareRemoteAnswer(
        sender: MessagingDeviceAddress,
        callId: String,
        sessionDescription: String,
    ): PreparedCallOperation<CallCoordinatorEventResult> = PreparedCallOperation(
        onRemoteAnswer(sender, callId, sessionDescription),
    )

    public suspend fun prepareLocalIceCandidate(
        callId: String,
        candidate: CallSignalBody.IceCandidate,
    ): PreparedCallOperation<CallIceRuntimeResult> = PreparedCallOperation(onLocalIceCandidate(callId, candidate))
}
