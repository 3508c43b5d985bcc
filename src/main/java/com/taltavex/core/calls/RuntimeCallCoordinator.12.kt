package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RuntimeCallCoordinator(
    private val stateStore: CallStateStore,
    private val recoveryCheckpointStore: RecoveryCheckpointStore,
    private val callOutbox: CallOutbox,
    private val clockMillis: () -> Long = { System.currentTimeMillis() },
) : OutgoingCallControlRuntime,
    IncomingCallOfferRuntime,
    CallIceRuntime {
    private val mutex = Mutex()
    // Resumes the persisted call state if one exists; otherwise starts fresh.
    private var state: CallState = stateStore.load() ?: RavenCallStateMachine.initialState()
    private var preparation: PreparationTicket? = null

    override suspend fun onRemoteRinging(sender: MessagingDeviceAddress, callId: String): CallCoordinatorEventResult {
        return mutex.withLock {
            // Ringing from a disallowed device is rejected before any transition, so state stays
            // unchanged.
            if (!isRemoteControlSenderAllowed(sender)) {
                rejectEvent("CALL_RUNTIME_WRONG_DEVICE")
            } else {
                applyTransition(
                    RavenCallStateMachine.transition(
                        state = state,
                        event = CallEvent.RemoteRinging(callId, null),
                    ),
                )
            }
        }
    }

    override suspend fun onRemoteAnswer(callId: String, sessionDescription: String): CallCoordinatorEventResult {
        return mutex.withLock {
            // No sender is given here, so no device check is made.
            applyLegacyRemoteAnswer(
                callId = callId,
                sessionDescription = sessionDescription,
            )
        }
    }

    override suspend fun onRemoteAnswer(sender: MessagingDeviceAddress, callId: String, sessionDescription: String): CallCoordinatorEventResult {
        // Unlike the other handlers, this overload doesn't take the mutex itself; it runs the
        // prepare-then-complete path instead.
        return prepareRemoteAnswer(sender, callId, sessionDescription).complete()
    }

    internal suspend fun prepareRemoteAnswer(sender: MessagingDeviceAddress, callId: String, sessionDescription: String): PreparedCallOperation<CallCoordinatorEventResult> {
        return beginRemoteAnswer(sender, callId, sessionDescription).load().prepare()
    }

}
