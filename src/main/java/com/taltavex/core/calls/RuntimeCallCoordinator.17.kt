package com.taltavex.core.calls

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RuntimeCallCoordinator : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {

    internal val mutex = Mutex()
    lateinit var state: CallState
        internal set
    private var lifecycleToken: Any? = null

    /**
     * Reads state and lifecycleToken and may end the call, so it runs while mutex is held.
     */
    private suspend fun prepareLocalIceCandidateLocked(
        callId: CallId,
        candidate: CallSignalBody.IceCandidate,
        defer: (PreparedCallOperation<CallIceRuntimeResult>) -> Unit
    ): CallIceRuntimeResult {
        val current = state.callId
        if (current == null || current != callId) {
            return CallIceRuntimeResult.Rejected("CALL_ICE_WRONG_CALL")
        }
        if (state.phase == CallPhase.IDLE || state.phase == CallPhase.TERMINATED) {
            return CallIceRuntimeResult.Rejected("CALL_ICE_ILLEGAL_PHASE")
        }
        val affinity = activeIceAffinity()
            ?: return CallIceRuntimeResult.Rejected("CALL_ICE_CONTEXT_MISSING")
        val counter = activeOutboundSequence()
            ?: return CallIceRuntimeResult.Failed("CALL_SIGNAL_SEQUENCE_UNAVAILABLE", false)
        val recipients = affinity.localRecipients()
        if (recipients.isEmpty()) {
            return CallIceRuntimeResult.Rejected("CALL_ICE_NO_RECIPIENT")
        }
        // Captured now so the deferred dispatch and cancel closures carry the token current at
        // preparation, not whatever the field holds when they run.
        val token = lifecycleToken
        val dispatcher = newOutboundDispatcher()
        // A sequence number is reserved for every recipient up front; running out ends the call.
        val dispatches = try {
            recipients.map { it to counter.reserve() }
        } catch (e: Exception) {
            terminateAndCleanup(callId, CallEvent.TransportFailed(callId))
            return CallIceRuntimeResult.Failed("CALL_SIGNAL_SEQUENCE_EXHAUSTED", false)
        }
        // Applied is reported before anything is sent; candidates go out only when the deferred
        // operation runs.
        val local: CallIceRuntimeResult = CallIceRuntimeResult.Applied
        defer(
            PreparedCallOperation(
                local,
                {
                    dispatches.forEach { (recipient, sequence) ->
                        dispatcher.dispatch(callId, recipient, sequence, candidate, token)
                    }
                },
                { cancelPreparedCall(callId, token) }
            )
        )
        return local
    }

    suspend fun onTransportConnected(callId: CallId): CallCoordinatorEventResult = mutex.withLock {
        // With admission revoked, only the current call is torn down; an event for another call id
        // is just rejected.
        if (!admissionCurrent()) {
            if (state.callId == callId) {
                terminateAndCleanup(callId, CallEvent.SecurityChanged(callId))
            }
            return@withLock rejectEvent("CALL_ADMISSION_REVOKED")
        }
        val securedState = applyRequired(
            RavenCallStateMachine.transition(state, CallEvent.TransportConnected(callId))
        ) ?: return@withLock rejectEvent("TRANSPORT_CONNECTED_ILLEGAL_TRANSITION")
        state = securedState
        // Already ACTIVE means media security is in place, so it is not activated again.
        if (state.phase == CallPhase.ACTIVE) {
            return@withLock CallCoordinatorEventResult.Applied(state)
        }
        if (state.phase != CallPhase.SECURING_MEDIA) {
            return@withLock rejectEvent("MEDIA_SECURITY_PHASE_NOT_REACHED")
        }
        when (val media = safeActivateMediaE2ee(callId)) {
            MediaE2eeActivationResult.Ready -> {
                if (admissionCurrent()) {
                    applyTransition(RavenCallStateMachine.transition(state, CallEvent.MediaE2eeReady(callId)))
                } else {
                    // Admission was revoked while media security was being activated.
                    terminateAndCleanup(callId, CallEvent.SecurityChanged(callId))
                    rejectEvent("CALL_ADMISSION_REVOKED")
                }
            }
            is MediaE2eeActivationResult.Failed -> {
                terminateAndCleanup(callId, CallEvent.MediaE2eeFailed(callId))
                // Carries state as it stands after termination.
                CallCoordinatorEventResult.Rejected(media.code, state)
            }
        }
    }
}
