package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceKeyBundle
import kotlinx.coroutines.sync.withLock

internal suspend fun RuntimeCallCoordinator.prepareRemoteAnswerLocked(
    cancellations: List<Pair<RecipientDeviceKeyBundle, Long>>,
    dispatcher: OutboundCallSignalDispatcher,
    callId: String,
    token: Any,
): CallCoordinatorEventResult {
    // Stop sending hangups as soon as the prepared call is no longer current.
    for ((recipient, sequence) in cancellations) {
        // The lock is held only for the check, so each send runs unlocked.
        if (mutex.withLock { !isPreparedCallCurrent(callId, token) }) break
        dispatcher.send(
            callId,
            recipient,
            sequence,
            CallSignalBody.Hangup(CallHangupReason.NORMAL),
        )
    }
    // Checked again under the lock, since the call may have changed during the last send.
    return mutex.withLock {
        if (isPreparedCallCurrent(callId, token)) {
            CallCoordinatorEventResult.Applied(state)
        } else {
            CallCoordinatorEventResult.Rejected("CALL_OPERATION_STALE", state)
        }
    }
}
