package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceKeyBundle
import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RuntimeCallCoordinator : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {

    internal var preparation: PreparationTicket?
    private var preparationClosed: Boolean
    internal val mutex: Mutex
    internal var state: CallState
    private var outgoingPeerDevices: List<RecipientDeviceKeyBundle>
    private var lifecycleToken: Any

    private enum class PreparationKind {
        OUTGOING,
        OFFER,
        ACCEPT,
        ANSWER,
    }

    internal suspend fun beginRemoteAnswer(sender: MessagingDeviceAddress, callId: CallId, sessionDescription: String):
        CallPreparation<CallCoordinatorEventResult> = mutex.withLock {
        if (preparationClosed) return@withLock CallPreparation.immediate(
            PreparedCallOperation(rejectEvent("CALL_RUNTIME_CLOSED")),
        )
        if (state.callId != callId) return@withLock CallPreparation.immediate(
            PreparedCallOperation(rejectEvent("WRONG_CALL")),
        )
        // An answer is only accepted for a call this side placed that is still dialing or ringing.
        if (state.phase != CallPhase.OUTGOING_DIALING && state.phase != CallPhase.OUTGOING_RINGING) {
            return@withLock CallPreparation.immediate(
                PreparedCallOperation(rejectEvent("ILLEGAL_TRANSITION")),
            )
        }
        // Only one preparation may be outstanding, so a second answer arriving while one is being
        // prepared is rejected rather than queued.
        if (preparation != null) return@withLock CallPreparation.immediate(
            PreparedCallOperation(rejectEvent("CALL_PREPARATION_IN_PROGRESS")),
        )
        // The answer must come from the called account and from one of the devices the call was sent to.
        val admitted = sender.accountId == state.peerAccountId && outgoingPeerDevices.any { it.address == sender }
        if (!admitted) {
            // An answer from an unadmitted device ends the whole call as a security change, not
            // just this answer, and only after the call, phase and in-flight checks have passed.
            terminateAndCleanup(callId, CallEvent.SecurityChanged(callId))
            return@withLock CallPreparation.immediate(
                PreparedCallOperation(rejectEvent("CALL_ANSWER_DEVICE_NOT_ADMITTED")),
            )
        }
        // The ticket records the state, lifecycle token and sender seen under the lock. Later work
        // can be checked against them, and the first lambda builds the CALL_PREPARATION_STALE
        // rejection.
        val ticket = PreparationTicket(PreparationKind.ANSWER, state, lifecycleToken, sender)
        preparation = ticket
        reservedPreparation(
            ticket,
            false,
            false,
            { CallCoordinatorEventResult.Rejected("CALL_PREPARATION_STALE", it) },
        ) { inputs, defer ->
            prepareRemoteAnswerLocked(sender, callId, sessionDescription, inputs, defer)
        }
    }
}
