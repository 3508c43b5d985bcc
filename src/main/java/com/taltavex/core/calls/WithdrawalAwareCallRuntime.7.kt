package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class WithdrawalAwareCallRuntime(
    private val delegate: RuntimeCallCoordinator,
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {
    private val mutex = Mutex()

    private companion object

    internal suspend fun prepareRemoteAnswer(
        sender: MessagingDeviceAddress,
        callId: String,
        sessionDescription: String,
    ): PreparedCallOperation<CallCoordinatorEventResult> = beginRemoteAnswer(sender, callId, sessionDescription)
        .load()
        .prepare()

    internal suspend fun beginRemoteAnswer(
        sender: MessagingDeviceAddress,
        callId: String,
        sessionDescription: String,
    ): CallPreparation<CallCoordinatorEventResult> {
        var preparation: CallPreparation<CallCoordinatorEventResult>
        mutex.withLock {
            val tracker = trackerFor(callId)
            // Without a tracker for this call, every sender is let through to the delegate.
            preparation = if (tracker != null && !tracker.isAllowedControlOrIce(sender)) {
                CallPreparation.immediate(PreparedCallOperation(rejectControl("CALL_RUNTIME_WRONG_DEVICE")))
            } else {
                delegate.beginRemoteAnswer(sender, callId, sessionDescription)
            }
        }
        // The local preparation runs after the first lock is released, so the sender is checked
        // again inside it.
        return preparation.aroundLocalPreparation { prepare ->
            mutex.withLock {
                // The peer may have withdrawn while the lock was released, so check again.
                val tracker = trackerFor(callId)
                val currentPreparation = preparation
                if (tracker != null && !tracker.isAllowedControlOrIce(sender)) {
                    // The delegate's preparation is cancelled rather than run when the sender is
                    // no longer allowed.
                    currentPreparation.cancel()
                    PreparedCallOperation(rejectControl("CALL_RUNTIME_WRONG_DEVICE"))
                } else {
                    // Preparing and finishing happen under the same lock as the recheck, so a
                    // withdrawal cannot land between them.
                    val prepared = prepare()
                    finishPreparedRemoteAnswerLocked(sender, callId, tracker, prepared)
                }
            }
        }
    }

}
