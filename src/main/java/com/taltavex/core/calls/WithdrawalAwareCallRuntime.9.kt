package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part 9 of 12 of the WithdrawalAwareCallRuntime class. This part holds the
// remote hangup, remote ICE candidate and local ICE candidate handlers. The remote handlers run
// under the call mutex and divert withdrawn or wrong-device requests before they reach the delegate.
// Members used here and declared in other parts:
//   internal suspend fun prepareLocalIceCandidate(callId: String, candidate: CallSignalBody.IceCandidate): PreparedCallOperation<CallIceRuntimeResult>
//   private suspend fun handleRemoteWithdrawal(sender: MessagingDeviceAddress, callId: String, reject: Boolean): CallCoordinatorEventResult
//   private fun trackerFor(callId: String): OutgoingPeerWithdrawalTracker?
//   private fun isTrackedOutgoing(callId: String): Boolean
//   private suspend fun rejectControl(code: String): CallCoordinatorEventResult.Rejected
class WithdrawalAwareCallRuntime(
    private val delegate: RuntimeCallCoordinator,
    private val mutex: Mutex = Mutex(),
) : OutgoingCallControlRuntime,
    IncomingCallOfferRuntime,
    CallIceRuntime {

    override suspend fun onRemoteHangup(callId: String): CallCoordinatorEventResult =
        mutex.withLock {
            // Without a sender, the tracker cannot tell which device hung up, so tracked outgoing
            // calls are refused; untracked ones go to the delegate.
            if (isTrackedOutgoing(callId)) {
                rejectControl("CALL_RUNTIME_SENDER_REQUIRED")
            } else {
                delegate.onRemoteHangup(callId)
            }
        }

    override suspend fun onRemoteHangup(
        sender: MessagingDeviceAddress,
        callId: String,
    ): CallCoordinatorEventResult =
        mutex.withLock {
            // reject = false is passed because this is a hangup, not a rejection.
            handleRemoteWithdrawal(sender, callId, reject = false)
        }

    override suspend fun onRemoteIceCandidate(
        sender: MessagingDeviceAddress,
        callId: String,
        candidate: CallSignalBody.IceCandidate,
    ): CallIceRuntimeResult =
        mutex.withLock {
            val tracker = trackerFor(callId)
            // Only tracked calls are screened; untracked ones forward every sender's candidate.
            // One lock covers the check and the forward, so the tracker cannot change between
            // them.
            if (tracker != null && !tracker.isAllowedControlOrIce(sender)) {
                return@withLock CallIceRuntimeResult.Rejected("CALL_ICE_WRONG_DEVICE")
            }
            delegate.onRemoteIceCandidate(sender = sender, callId = callId, candidate = candidate)
        }

    /**
     * Unlike the remote handlers, this method does not take the mutex itself.
     */
    override suspend fun onLocalIceCandidate(
        callId: String,
        candidate: CallSignalBody.IceCandidate,
    ): CallIceRuntimeResult = prepareLocalIceCandidate(callId, candidate).complete()
}
