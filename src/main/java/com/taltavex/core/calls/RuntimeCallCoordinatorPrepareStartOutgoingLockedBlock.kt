package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceBundleLookupResult
import com.taltavex.core.network.RecipientDeviceKeyBundle
import kotlinx.coroutines.sync.withLock

private suspend fun RuntimeCallCoordinator.prepareStartOutgoingLockedBlock(
    signaledDevices: List<RecipientDeviceKeyBundle>,
    dispatcher: OutboundCallSignalDispatcher,
    callId: CallId,
    mediaMode: CallMediaMode,
    offerSdp: String,
    token: Any,
    allowed: CallSetupTrustResult.Allowed,
    ready: RecipientDeviceBundleLookupResult.Ready,
): OutgoingCallStartResult {
    var failedFanout: OutboundCallSignalDispatchResult.Failed? = null
    // Stops the fan-out as soon as the call is no longer current or a device fails.
    for ((index, device) in signaledDevices.withIndex()) {
        // The lock is held only for this check, so each send runs unlocked and the call can go
        // stale mid-send.
        val current = mutex.withLock { isPreparedCallCurrent(callId, token) }
        if (!current) break
        // The epoch is the device's 1-based position, so the third device gets epoch 3.
        val dispatch =
            dispatcher.send(
                callId = callId,
                recipientDevice = device,
                callEpoch = index.toLong() + 1L,
                body =
                    CallSignalBody.Offer(
                        mediaMode = mediaMode,
                        offerSdp = offerSdp,
                    ),
            )
        if (dispatch is OutboundCallSignalDispatchResult.Failed) {
            failedFanout = dispatch
            break
        }
    }
    // Re-checked because the last send ran unlocked; a stale call skips failActiveSetup.
    val result =
        mutex.withLock {
            if (!isPreparedCallCurrent(callId = callId, token = token)) {
                return@withLock OutgoingCallStartResult.Failed("CALL_OPERATION_STALE", false, state)
            }
            // A local val so the captured var can be smart-cast.
            val fanoutFailure = failedFanout
            if (fanoutFailure != null) {
                failActiveSetup(
                    callId = callId,
                    errorCode = fanoutFailure.code,
                    retryable = fanoutFailure.retryable,
                )
            } else {
                // Reports every device in ready.devices, not only those signaled.
                OutgoingCallStartResult.Started(
                    state = state,
                    recipientTrustLevel = allowed.trustLevel,
                    selectedDeviceIds = ready.devices.map { device -> device.address.deviceId },
                )
            }
        }
    // Runs outside the lock, only after a successful start.
    if (result is OutgoingCallStartResult.Started) {
        (signalingProtector as? CallWireDispatchOrder)?.completeOutgoing(callId)
    }
    return result
}
