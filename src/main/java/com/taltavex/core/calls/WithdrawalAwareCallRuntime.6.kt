package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Call-control and remote-answer handling that runs under the runtime's lock, plus the
// state refresh that clears terminal calls.
internal class WithdrawalAwareCallRuntime internal constructor(
    private val delegate: RuntimeCallCoordinator,
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {

    /**
     * Mutex is not reentrant. Nothing called while holding it may take it again, or the call will
     * hang.
     */
    private val mutex = Mutex()

    suspend fun refreshPreparedContext() {
        // This uses the same lock as control handling, so clearing a terminal call never
        // interleaves with a ringing or answer event.
        mutex.withLock {
            clearIfTerminal(delegate.currentState())
        }
    }

    override suspend fun onRemoteRinging(callId: String): CallCoordinatorEventResult =
        mutex.withLock {
            // A tracked outgoing call needs the sender-aware overload, because only that one can
            // check the device. Untracked calls still go to the delegate.
            if (isTrackedOutgoing(callId)) return@withLock rejectControl("CALL_RUNTIME_SENDER_REQUIRED")
            delegate.onRemoteRinging(callId)
        }

    override suspend fun onRemoteRinging(sender: MessagingDeviceAddress, callId: String): CallCoordinatorEventResult =
        mutex.withLock {
            // Only an explicit false rejects. A call with no tracker gives null, which passes
            // through to the delegate unchecked.
            if (
                trackerFor(callId)?.isAllowedControlOrIce(sender) == false
            ) {
                return@withLock rejectControl("CALL_RUNTIME_WRONG_DEVICE")
            }
            delegate.onRemoteRinging(sender, callId)
        }

    override suspend fun onRemoteAnswer(callId: String, sessionDescription: String): CallCoordinatorEventResult =
        mutex.withLock {
            if (isTrackedOutgoing(callId)) return@withLock rejectControl("CALL_RUNTIME_SENDER_REQUIRED")
            delegate.onRemoteAnswer(callId, sessionDescription)
        }

    // Not under the lock: preparation takes it itself, completion runs outside it.
    override suspend fun onRemoteAnswer(
        sender: MessagingDeviceAddress,
        callId: String,
        sessionDescription: String,
    ): CallCoordinatorEventResult = prepareRemoteAnswer(sender, callId, sessionDescription).complete()

}
