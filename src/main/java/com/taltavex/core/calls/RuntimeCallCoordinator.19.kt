package com.taltavex.core.calls

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RuntimeCallCoordinator(
    private val webRtcController: CallWebRtcController,
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {

    var state: CallState = CallState()

    var preparation: PreparationTicket? = null
    private var pendingTerminalCommit: PendingTerminalCommit? = null
    val mutex = Mutex()

    suspend fun securityChanged(callId: CallId): CallCoordinatorEventResult =
        mutex.withLock {
            applyTerminalEvent(callId, CallEvent.SecurityChanged(callId))
        }

    suspend fun resetTerminated(expectedCallId: CallId): CallCoordinatorEventResult = mutex.withLock {
        // A reset aimed at an earlier call, or arriving while a preparation is in flight, is
        // treated as stale.
        if (preparation != null || state.callId != expectedCallId) {
            return@withLock rejectEvent("CALL_OPERATION_STALE")
        }
        if (state.phase != CallPhase.TERMINATED) return@withLock rejectEvent("ILLEGAL_TRANSITION")
        // A terminal commit still pending is retried first; if it is rejected again, that
        // rejection is returned and the state is left as is.
        pendingTerminalCommit?.let { pending ->
            retryTerminalCommitLocked(pending).let { retry ->
                if (retry is CallCoordinatorEventResult.Rejected) return@withLock retry
            }
        }
        applyTransition(RavenCallStateMachine.transition(state, CallEvent.Reset))
    }

    suspend fun reset(): CallCoordinatorEventResult = mutex.withLock {
        pendingTerminalCommit?.let { pending ->
            retryTerminalCommitLocked(pending).let { retry ->
                if (retry is CallCoordinatorEventResult.Rejected) return@withLock retry
            }
        }
        val ticket = preparation
        if (ticket == null) {
            return@withLock applyTransition(RavenCallStateMachine.transition(state, CallEvent.Reset))
        }
        // Tear down the pending preparation even if the caller is cancelled.
        withContext(NonCancellable) {
            // The ticket's snapshot must carry a call id; otherwise this throws
            // IllegalStateException.
            val callId = checkNotNull(ticket.snapshot.callId)
            applyTerminalEvent(callId, CallEvent.TransportFailed(callId))
            // The state is cleared whatever the terminal event returned.
            state = CallState()
        }
        CallCoordinatorEventResult.Applied(state)
    }

    private suspend fun applyLegacyRemoteAnswer(
        callId: CallId,
        sessionDescription: String
    ): CallCoordinatorEventResult {
        if (state.callId != callId) return rejectEvent("WRONG_CALL")
        if (state.phase != CallPhase.OUTGOING_DIALING && state.phase != CallPhase.OUTGOING_RINGING) {
            return rejectEvent("ILLEGAL_TRANSITION")
        }
        val remoteAnswer = try {
            webRtcController.applyRemoteAnswer(callId, sessionDescription)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            WebRtcRemoteAnswerResult.Failed("WEBRTC_REMOTE_ANSWER_FAILED", retryable = true)
        }
        if (remoteAnswer is WebRtcRemoteAnswerResult.Failed) {
            // A failed answer ends the call; the rejection carries the controller's code and the
            // post-teardown state.
            terminateAndCleanup(callId, CallEvent.TransportFailed(callId))
            return CallCoordinatorEventResult.Rejected(remoteAnswer.code, state)
        }
        return applyTransition(RavenCallStateMachine.transition(state, CallEvent.RemoteAnswer(callId)))
    }

}
