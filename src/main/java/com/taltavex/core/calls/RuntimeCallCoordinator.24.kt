package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class RuntimeCallCoordinator(
    private val localAddress: MessagingDeviceAddress,
    internal val signalingProtector: CallSignalingProtector,
    private val signalSender: CallSignalSender,
    private val nowEpochMillis: () -> Long,
    private val signalIdFactory: () -> CallSignalId,
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {
    private var pendingTerminalCommit: PendingTerminalCommit? = null

    internal var preparation: PreparationTicket? = null

    internal var state: CallState = CallState.idle()

    internal enum class PreparationKind {
        OUTGOING,
        OFFER,
        ACCEPT,
        ANSWER,
    }

    private fun newOutboundDispatcher(): OutboundCallSignalDispatcher =
        OutboundCallSignalDispatcher(
            localAddress,
            signalingProtector,
            signalSender,
            nowEpochMillis,
            signalIdFactory,
        )

    private suspend fun failActiveSetup(
        callId: CallId,
        code: String,
        retryable: Boolean,
    ): OutgoingCallStartResult.Failed {
        terminateAndCleanup(callId, CallEvent.TransportFailed(callId, null))
        // Carries the state as it stands after teardown.
        return OutgoingCallStartResult.Failed(
            code = code,
            retryable = retryable,
            state = state,
        )
    }

    private suspend fun terminateAndCleanup(
        callId: CallId,
        event: CallEvent,
    ) {
        val terminal = applyRequired(RavenCallStateMachine.transition(state, event))
        // Without a terminal state the current state stays, but cleanup still runs.
        if (terminal != null) {
            setState(terminal)
        }
        cleanupCallResources(callId)
    }

    private suspend fun failClosedAfterCancellation(
        callId: CallId,
        event: CallEvent,
    ) {
        try {
            // Teardown must finish even when the caller is being cancelled.
            withContext(NonCancellable) {
                terminateAndCleanup(callId, event)
            }
        } catch (cause: Exception) {
            // Failures while tearing down are ignored.
        }
    }

    private suspend fun applyTerminalEvent(
        callId: CallId,
        event: CallEvent,
    ): CallCoordinatorEventResult {
        // A pending OFFER preparation for this same call, while state is still IDLE, supplies the
        // baseline, because the live state does not yet hold that call.
        val activePreparation =
            preparation
                ?.takeIf { it.kind == PreparationKind.OFFER }
                ?.takeIf { it.snapshot.callId == callId && state.phase == CallPhase.IDLE }
        val baseline = activePreparation?.snapshot ?: state
        val result = RavenCallStateMachine.transition(baseline, event)
        // A rejection against the preparation snapshot is reported without being applied.
        if (activePreparation != null && result is CallTransitionResult.Rejected) {
            return rejectEvent(result.reason.name)
        }
        // True only while the call was not yet terminated, so resources are cleaned up once, on
        // the transition into TERMINATED.
        val terminal = state.phase != CallPhase.TERMINATED
        val applied = applyTransition(result)
        if (terminal && state.phase == CallPhase.TERMINATED) {
            cleanupCallResources(callId)
        }
        // A terminal commit still pending for this call is reported as a failure even though the
        // transition was applied.
        if (state.callId == callId && pendingTerminalCommit != null) {
            return rejectEvent("CALL_TERMINAL_COMMIT_FAILED")
        }
        return applied
    }
}
