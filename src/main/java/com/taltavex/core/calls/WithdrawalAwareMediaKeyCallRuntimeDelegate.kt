/*
 * Presents one WithdrawalAwareCallRuntime through four call interfaces at once: media-key
 * delegate, ICE handling, incoming-offer handling and outgoing control. Every override forwards
 * its arguments unchanged to the runtime method of the same name and returns that method's result.
 * It adds no checks, mapping or state of its own. All ordering, preparation and terminal-state
 * rules therefore come from the runtime, and callers using any of the four interfaces act on the
 * same runtime instance.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

/**
 * Because one runtime object backs all four interfaces, a change made through one interface is
 * visible through the others, since they share that runtime.
 */
class WithdrawalAwareMediaKeyCallRuntimeDelegate(
    private val runtime: WithdrawalAwareCallRuntime,
) : MediaKeyCallRuntimeDelegate,
    CallIceRuntime,
    IncomingCallOfferRuntime,
    OutgoingCallControlRuntime {
    /**
     * The result comes straight from the runtime, so any failure it reports or throws reaches the
     * caller unaltered.
     */
    override suspend fun startOutgoing(
        peerAccountId: String,
        mediaMode: CallMediaMode,
    ): OutgoingCallStartResult = runtime.startOutgoing(peerAccountId, mediaMode)

    override suspend fun notifyIncomingRinging(callId: CallId): IncomingCallLocalControlResult = runtime.notifyIncomingRinging(callId)

    override suspend fun acceptIncoming(callId: CallId): IncomingCallLocalControlResult = runtime.acceptIncoming(callId)

    override suspend fun rejectIncoming(
        callId: CallId,
        reason: CallRejectReason,
    ): IncomingCallLocalControlResult = runtime.rejectIncoming(callId, reason)

    /**
     * The prepare variants hand back the runtime's PreparedCallOperation instead of a finished
     * result. This class neither holds nor runs it, so completing or dropping it is left to the
     * caller and the runtime.
     */
    override suspend fun prepareStartOutgoing(
        peerAccountId: String,
        mediaMode: CallMediaMode,
    ): PreparedCallOperation<OutgoingCallStartResult> = runtime.prepareStartOutgoing(peerAccountId, mediaMode)

    override suspend fun prepareNotifyIncomingRinging(callId: CallId): PreparedCallOperation<IncomingCallLocalControlResult> =
        runtime.prepareNotifyIncomingRinging(callId)

    override suspend fun prepareAcceptIncoming(callId: CallId): PreparedCallOperation<IncomingCallLocalControlResult> = runtime.prepareAcceptIncoming(callId)

    override suspend fun prepareRejectIncoming(
        callId: CallId,
        reason: CallRejectReason,
    ): PreparedCallOperation<IncomingCallLocalControlResult> = runtime.prepareRejectIncoming(callId, reason)

    override suspend fun prepareRemoteAnswer(
        sender: MessagingDeviceAddress,
        callId: CallId,
        sessionDescription: String,
    ): PreparedCallOperation<CallCoordinatorEventResult> = runtime.prepareRemoteAnswer(sender, callId, sessionDescription)

    override suspend fun prepareLocalIceCandidate(
        callId: CallId,
        candidate: CallSignalBody.IceCandidate,
    ): PreparedCallOperation<CallIceRuntimeResult> = runtime.prepareLocalIceCandidate(callId, candidate)

    /**
     * The begin variants return the runtime's CallPreparation as is. Nothing here tracks
     * preparations that are still open, so pendingPreparationSnapshot and shutdownPreparations
     * report only what the runtime holds.
     */
    override suspend fun beginStartOutgoing(
        peerAccountId: String,
        mediaMode: CallMediaMode,
    ): CallPreparation<OutgoingCallStartResult> = runtime.beginStartOutgoing(peerAccountId, mediaMode)

    override suspend fun beginRemoteOffer(
        sender: MessagingDeviceAddress,
        callId: CallId,
        mediaMode: CallMediaMode,
        sessionDescription: String,
    ): CallPreparation<IncomingCallOfferResult> = runtime.beginRemoteOffer(sender, callId, mediaMode, sessionDescription)

    override suspend fun beginAcceptIncoming(callId: CallId): CallPreparation<IncomingCallLocalControlResult> = runtime.beginAcceptIncoming(callId)

    override suspend fun beginRemoteAnswer(
        sender: MessagingDeviceAddress,
        callId: CallId,
        sessionDescription: String,
    ): CallPreparation<CallCoordinatorEventResult> = runtime.beginRemoteAnswer(sender, callId, sessionDescription)

    /**
     * A null from the runtime is passed through as null, with no default state put in its place.
     */
    override suspend fun pendingPreparationSnapshot(): CallState? = runtime.pendingPreparationSnapshot()

    /**
     * The return type is inferred from the runtime call, so it follows whatever that method
     * declares.
     */
    override suspend fun shutdownPreparations() = runtime.shutdownPreparations()

    override suspend fun terminalControlBinding(): CallTerminalControlBinding? = runtime.terminalControlBinding()

    override suspend fun terminalCommitPending(
        sender: MessagingDeviceAddress,
        callId: CallId,
    ): Boolean = runtime.terminalCommitPending(sender, callId)

    /**
     * A null result from the runtime reaches the caller unchanged.
     */
    override suspend fun retryPendingTerminalDisposition(
        sender: MessagingDeviceAddress,
        callId: CallId,
    ): CallCoordinatorEventResult? = runtime.retryPendingTerminalDisposition(sender, callId)

    override suspend fun onTransportConnected(callId: CallId): CallCoordinatorEventResult = runtime.onTransportConnected(callId)

    override suspend fun onRemoteRinging(callId: CallId): CallCoordinatorEventResult = runtime.onRemoteRinging(callId)

    /**
     * Each overload with a sender calls the runtime overload with a sender, and each overload
     * without one calls the one without. The caller's choice of form is kept.
     */
    override suspend fun onRemoteRinging(
        sender: MessagingDeviceAddress,
        callId: CallId,
    ): CallCoordinatorEventResult = runtime.onRemoteRinging(sender, callId)

    override suspend fun onRemoteAnswer(
        callId: CallId,
        sessionDescription: String,
    ): CallCoordinatorEventResult = runtime.onRemoteAnswer(callId, sessionDescription)

    override suspend fun onRemoteAnswer(
        sender: MessagingDeviceAddress,
        callId: CallId,
        sessionDescription: String,
    ): CallCoordinatorEventResult = runtime.onRemoteAnswer(sender, callId, sessionDescription)

    override suspend fun onRemoteReject(callId: CallId): CallCoordinatorEventResult = runtime.onRemoteReject(callId)

    override suspend fun onRemoteReject(
        sender: MessagingDeviceAddress,
        callId: CallId,
    ): CallCoordinatorEventResult = runtime.onRemoteReject(sender, callId)

    override suspend fun onRemoteHangup(callId: CallId): CallCoordinatorEventResult = runtime.onRemoteHangup(callId)

    override suspend fun onRemoteHangup(
        sender: MessagingDeviceAddress,
        callId: CallId,
    ): CallCoordinatorEventResult = runtime.onRemoteHangup(sender, callId)

    override suspend fun transportFailed(callId: CallId): CallCoordinatorEventResult = runtime.transportFailed(callId)

    override suspend fun timedOut(callId: CallId): CallCoordinatorEventResult = runtime.timedOut(callId)

    override suspend fun hangup(callId: CallId): CallCoordinatorEventResult = runtime.hangup(callId)

    /**
     * Unlike the other prepare methods, this one returns the runtime's PreparedCallHangup rather
     * than a PreparedCallOperation.
     */
    override suspend fun prepareHangup(callId: CallId): PreparedCallHangup = runtime.prepareHangup(callId)

    override suspend fun securityChanged(callId: CallId): CallCoordinatorEventResult = runtime.securityChanged(callId)

    override suspend fun reset(): CallCoordinatorEventResult = runtime.reset()

    /**
     * The caller's expectedCallId is passed on so that the runtime, not this class, decides
     * whether it matches.
     */
    override suspend fun resetTerminated(expectedCallId: CallId): CallCoordinatorEventResult = runtime.resetTerminated(expectedCallId)

    override suspend fun currentState(): CallState = runtime.currentState()

    /**
     * Local and remote ICE candidates are both forwarded as given. Only the remote form carries
     * the sender address.
     */
    override suspend fun onLocalIceCandidate(
        callId: CallId,
        candidate: CallSignalBody.IceCandidate,
    ): CallIceRuntimeResult = runtime.onLocalIceCandidate(callId, candidate)

    override suspend fun onRemoteIceCandidate(
        sender: MessagingDeviceAddress,
        callId: CallId,
        candidate: CallSignalBody.IceCandidate,
    ): CallIceRuntimeResult = runtime.onRemoteIceCandidate(sender, callId, candidate)

    override suspend fun onRemoteOffer(
        sender: MessagingDeviceAddress,
        callId: CallId,
        mediaMode: CallMediaMode,
        sessionDescription: String,
    ): IncomingCallOfferResult = runtime.onRemoteOffer(sender, callId, mediaMode, sessionDescription)
}
