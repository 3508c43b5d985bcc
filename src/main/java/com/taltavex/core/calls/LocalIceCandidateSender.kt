package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceKeyBundle
import kotlinx.coroutines.sync.withLock

/** Ordered local ICE candidate dispatch for one prepared operation; stops when stale or on the first failure. */
private class LocalIceCandidateSender(
    private val dispatches: List<Pair<RecipientDeviceKeyBundle, Long>>,
    private val coordinator: RuntimeCallCoordinator,
    private val dispatcher: OutboundCallSignalDispatcher,
    private val callId: CallId,
    private val candidate: CallSignalBody.IceCandidate,
    private val local: CallIceRuntimeResult,
    private val token: Any,
) {
    suspend fun send(): CallIceRuntimeResult {
        // The mutex is released during each dispatch, so currency is rechecked under the lock
        // before every send. A stale operation stops before contacting further recipients.
        dispatches.forEach { (recipient, sequence) ->
            val current = coordinator.mutex.withLock { coordinator.isPreparedCallCurrent(callId, token) }
            if (!current) return CallIceRuntimeResult.Rejected("CALL_OPERATION_STALE")
            val sent = dispatcher.send(callId, recipient, sequence, candidate)
            if (sent is OutboundCallSignalDispatchResult.Failed) {
                coordinator.mutex.withLock {
                    // Rechecked after relocking, so a call that went stale during the failed send
                    // is not torn down.
                    if (coordinator.isPreparedCallCurrent(callId, token)) {
                        coordinator.terminateAndCleanup(
                            callId = callId,
                            event = CallEvent.TransportFailed(callId, null),
                        )
                    }
                }
                // Returns the failure even if cleanup was skipped; remaining recipients are not
                // tried.
                return CallIceRuntimeResult.Failed(sent.code, false)
            }
        }
        return local
    }
}
