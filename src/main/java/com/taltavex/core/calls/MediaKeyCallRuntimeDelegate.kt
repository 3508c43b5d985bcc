/*
 * Joins outgoing-call control, incoming-offer handling and ICE handling into one delegate for a
 * call coordinator. Implementers supply the direct operations: reset, start, accept, reject,
 * ringing, hangup, and the transport and security events. The default prepare methods run the
 * matching operation at once and wrap its finished result. The default begin methods wrap that
 * result again with CallPreparation.immediate. An implementation can override this layer, where
 * pendingPreparationSnapshot and shutdownPreparations otherwise report nothing pending and do
 * nothing.
 */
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
    public suspend fun acceptIncoming(callId: CallId): IncomingCallLocalControlResult
    public suspend fun rejectIncoming(callId: CallId, reason: CallRejectReason): IncomingCallLocalControlResult
    public suspend fun notifyIncomingRinging(callId: CallId): IncomingCallLocalControlResult
    public suspend fun hangup(callId: CallId): CallCoordinatorEventResult
    public suspend fun onTransportConnected(callId: CallId): CallCoordinatorEventResult
    public suspend fun transportFailed(callId: CallId): CallCoordinatorEventResult
    /**
     * By default a timeout is not handled: the result is Rejected with CALL_TIMEOUT_UNSUPPORTED
     * plus the state read from currentState(), so callers still get a state snapshot.
     */
    public suspend fun timedOut(callId: CallId): CallCoordinatorEventResult {
        val state = currentState()
        return CallCoordinatorEventResult.Rejected("CALL_TIMEOUT_UNSUPPORTED", state)
    }
    public suspend fun securityChanged(callId: CallId): CallCoordinatorEventResult
    /**
     * Like timedOut, this default rejects with CALL_BOUND_RESET_UNSUPPORTED and does not compare
     * expectedCallId with anything.
     */
    public suspend fun resetTerminated(expectedCallId: CallId): CallCoordinatorEventResult {
        val state = currentState()
        return CallCoordinatorEventResult.Rejected("CALL_BOUND_RESET_UNSUPPORTED", state)
    }

    /**
     * Null means no preparation is in flight, which holds for the defaults because each one
     * finishes its work before returning.
     */
    public suspend fun pendingPreparationSnapshot(): CallState? = null

    /**
     * Calls go begin, then prepare, then startOutgoing, so overriding only prepareStartOutgoing
     * also changes what this returns.
     */
    public suspend fun beginStartOutgoing(
        peerAccountId: String,
        mediaMode: CallMediaMode,
    ): CallPreparation<OutgoingCallStartResult> = CallPreparation.immediate(
        prepareStartOutgoing(peerAccountId, mediaMode),
    )

    public suspend fun prepareStartOutgoing(
        peerAccountId: String,
        mediaMode: CallMediaMode,
    ): PreparedCallOperation<OutgoingCallStartResult> = PreparedCallOperation(startOutgoing(peerAccountId, mediaMode))

    public suspend fun prepareAcceptIncoming(callId: CallId): PreparedCallOperation<IncomingCallLocalControlResult> {
        return PreparedCallOperation(acceptIncoming(callId))
    }

    public suspend fun beginAcceptIncoming(callId: CallId): CallPreparation<IncomingCallLocalControlResult> =
        CallPreparation.immediate(prepareAcceptIncoming(callId))

    public suspend fun prepareRejectIncoming(
        callId: CallId,
        reason: CallRejectReason,
    ): PreparedCallOperation<IncomingCallLocalControlResult> = PreparedCallOperation(rejectIncoming(callId, reason))

    public suspend fun prepareNotifyIncomingRinging(callId: CallId): PreparedCallOperation<IncomingCallLocalControlResult> {
        return PreparedCallOperation(notifyIncomingRinging(callId))
    }

    /**
     * Hangup is wrapped in PreparedCallHangup rather than PreparedCallOperation.
     */
    public suspend fun prepareHangup(callId: CallId): PreparedCallHangup = PreparedCallHangup(hangup(callId))

    public suspend fun shutdownPreparations() = Unit

    /**
     * This calls the inherited onRemoteOffer directly with no prepare step in between, so no
     * prepare override affects it.
     */
    public suspend fun beginRemoteOffer(
        sender: MessagingDeviceAddress,
        callId: CallId,
        mediaMode: CallMediaMode,
        sessionDescription: String,
    ): CallPreparation<IncomingCallOfferResult> = CallPreparation.immediate(
        PreparedCallOperation(onRemoteOffer(sender, callId, mediaMode, sessionDescription)),
    )

    /**
     * Goes through prepareRemoteAnswer, which calls the inherited onRemoteAnswer.
     */
    public suspend fun beginRemoteAnswer(
        sender: MessagingDeviceAddress,
        callId: CallId,
        sessionDescription: String,
    ): CallPreparation<CallCoordinatorEventResult> = CallPreparation.immediate(
        prepareRemoteAnswer(sender, callId, sessionDescription),
    )

    public suspend fun prepareRemoteAnswer(
        sender: MessagingDeviceAddress,
        callId: CallId,
        sessionDescription: String,
    ): PreparedCallOperation<CallCoordinatorEventResult> = PreparedCallOperation(
        onRemoteAnswer(sender, callId, sessionDescription),
    )

    /**
     * Has no begin counterpart; the candidate is handed to the inherited onLocalIceCandidate
     * immediately.
     */
    public suspend fun prepareLocalIceCandidate(
        callId: CallId,
        candidate: CallSignalBody.IceCandidate,
    ): PreparedCallOperation<CallIceRuntimeResult> = PreparedCallOperation(onLocalIceCandidate(callId, candidate))
}
