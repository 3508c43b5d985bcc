package com.taltavex.core.calls

import kotlin.collections.ArrayDeque
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class WithdrawalAwareCallRuntime(
    private val delegate: RuntimeCallCoordinator,
    private val maxBufferedLocalIce: Int,
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {

    /**
     * One lock serializes these entry points, so the tracker check and the buffer update cannot
     * interleave.
     */
    private val mutex = Mutex()
    private val bufferedLocalIce = ArrayDeque<CallSignalBody.IceCandidate>()

    internal suspend fun prepareLocalIceCandidate(
        callId: CallId,
        candidate: CallSignalBody.IceCandidate,
    ): PreparedCallOperation<CallIceRuntimeResult> = mutex.withLock {
        val tracker = trackerFor(callId)
        // While no peer is selected and withdrawals are pending, local candidates are held back;
        // once the buffer is full the call is hung up instead.
        if (tracker != null && tracker.selectedOrNull() == null && tracker.hasWithdrawals()) {
            // The size is checked before adding. With a limit of 3, the fourth held-back candidate
            // hangs up the call, and a limit of 0 hangs up on the first.
            if (bufferedLocalIce.size >= maxBufferedLocalIce) {
                val hangup = delegate.prepareHangup(callId)
                clearOutgoingContext()
                val failed: CallIceRuntimeResult = CallIceRuntimeResult.Failed("CALL_LOCAL_ICE_BUFFER_FULL", false)
                // The prepared hangup goes inside the returned operation, paired with the failure.
                return@withLock PreparedCallOperation(
                    failed,
                    { hangup to failed },
                )
            }
            bufferedLocalIce += candidate
            PreparedCallOperation<CallIceRuntimeResult>(CallIceRuntimeResult.Buffered)
        } else {
            val prepared = delegate.prepareLocalIceCandidate(callId, candidate)
            // The context refresh waits until the delegated operation completes.
            prepared.afterCompletion { refreshPreparedContext() }
        }
    }

    suspend fun onTransportConnected(callId: CallId): CallCoordinatorEventResult = mutex.withLock {
        // Cleanup for terminal states happens before the lock is released.
        delegate.onTransportConnected(callId).also { clearIfTerminal(it.state()) }
    }

    suspend fun transportFailed(callId: CallId): CallCoordinatorEventResult = mutex.withLock {
        delegate.transportFailed(callId).also { clearIfTerminal(it.state()) }
    }

    suspend fun timedOut(callId: CallId): CallCoordinatorEventResult = mutex.withLock {
        delegate.timedOut(callId).also { clearIfTerminal(it.state()) }
    }
}
