package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceKeyBundle

internal suspend fun RuntimeCallCoordinator.prepareRejectIncomingLocked(
    dispatcher: OutboundCallSignalDispatcher,
    callId: String,
    recipient: RecipientDeviceKeyBundle,
    sequence: Long,
    reason: CallRejectReason,
    local: IncomingCallLocalControlResult,
    terminalState: CallState,
): IncomingCallLocalControlResult = when (
    val result = dispatcher.send(
        callId,
        recipient,
        sequence,
        CallSignalBody.Reject(reason),
    )
) {
    // A sent reject keeps the caller's local result unchanged; a failed one reports the dispatch
    // code with the given terminal state.
    OutboundCallSignalDispatchResult.Sent -> local
    is OutboundCallSignalDispatchResult.Failed ->
        IncomingCallLocalControlResult.Failed(result.code, false, terminalState)
}
