package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Remote reject and remote hangup handlers: each applies a terminal call event under the coordinator's mutex.
class RuntimeCallCoordinator : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {
    /**
     * Not reentrant: code run inside withLock must never lock it again, or it suspends forever.
     */
    private val mutex = Mutex()

    /**
     * This overload does no sender check.
     */
    override suspend fun onRemoteReject(callId: String): CallCoordinatorEventResult = mutex.withLock {
        applyTerminalEvent(callId, CallEvent.RemoteReject(callId))
    }

    override suspend fun onRemoteReject(sender: MessagingDeviceAddress, callId: String): CallCoordinatorEventResult = mutex.withLock {
        // A sender that fails the check gets a rejection before any call state changes;
        // return@withLock still releases the mutex.
        if (!isRemoteControlSenderAllowed(sender)) {
            return@withLock rejectEvent("CALL_RUNTIME_WRONG_DEVICE")
        }
        applyTerminalEvent(callId, CallEvent.RemoteReject(callId))
    }

    override suspend fun onRemoteHangup(callId: String): CallCoordinatorEventResult = mutex.withLock {
        applyTerminalEvent(callId, CallEvent.RemoteHangup(callId))
    }

    override suspend fun onRemoteHangup(sender: MessagingDeviceAddress, callId: String): CallCoordinatorEventResult = mutex.withLock {
        if (!isRemoteControlSenderAllowed(sender)) {
            return@withLock rejectEvent("CALL_RUNTIME_WRONG_DEVICE")
        }
        applyTerminalEvent(callId, CallEvent.RemoteHangup(callId))
    }

}
