package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class WithdrawalAwareCallRuntime(
    private val delegate: RuntimeCallCoordinator,
    private val mutex: Mutex = Mutex(),
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {
    private val bufferedLocalIce = ArrayDeque<CallSignalBody.IceCandidate>()

    private suspend fun finishPreparedRemoteAnswerLocked(
        sender: MessagingDeviceAddress,
        callId: String,
        tracker: OutgoingPeerWithdrawalTracker?,
        prepared: PreparedCallOperation<CallCoordinatorEventResult>,
    ): PreparedCallOperation<CallCoordinatorEventResult> {
        val result = prepared.localResult
        // A rejected answer leaves buffered local candidates queued.
        if (result is CallCoordinatorEventResult.Rejected) {
            clearIfTerminal(result.state)
            return prepared.afterCompletion { refreshPreparedContext() }
        }
        // The answering device can no longer be selected, so the call is ended and the answer rejected.
        if (tracker != null && !tracker.select(sender)) {
            val terminal = delegate.securityChanged(callId)
            clearOutgoingContext()
            val rejected = CallCoordinatorEventResult.Rejected(
                rejectionCode = "CALL_ANSWER_DEVICE_WITHDRAWN",
                state = terminal.state(),
            )
            // The original answer's effects are undone when this operation completes, and the
            // withdrawal rejection is what gets returned.
            return PreparedCallOperation(
                localResult = rejected,
                completion = {
                    prepared.rollback()
                    rejected
                },
            )
        }
        val pendingIce = buildList {
            // Buffered local candidates are drained oldest first, and only once the answer is
            // accepted. They complete after the answer and roll back before it, so no candidate
            // outlives a rolled-back answer.
            while (bufferedLocalIce.isNotEmpty()) add(delegate.prepareLocalIceCandidate(callId, bufferedLocalIce.removeFirst()))
        }
        return PreparedCallOperation(
            localResult = result,
            completion = {
                val completed = prepared.completion()
                pendingIce.forEach { it.completion() }
                completed
            },
            rollback = {
                pendingIce.forEach { it.rollback() }
                prepared.rollback()
            },
        ).afterCompletion { refreshPreparedContext() }
    }

    override suspend fun onRemoteReject(callId: String): CallCoordinatorEventResult = mutex.withLock {
        // A tracked outgoing call needs the sender to check withdrawal, so a reject without one is
        // refused.
        if (isTrackedOutgoing(callId)) rejectControl("CALL_RUNTIME_SENDER_REQUIRED")
        else delegate.onRemoteReject(callId)
    }

    override suspend fun onRemoteReject(sender: MessagingDeviceAddress, callId: String): CallCoordinatorEventResult = mutex.withLock {
        handleRemoteWithdrawal(sender, callId, reject = true)
    }

}
