package com.taltavex.core.calls

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext

private class OutgoingStartCoroutine(
    private val slot: ConferencePairRuntimeAggregate.Slot,
    private val aggregate: ConferencePairRuntimeAggregate,
) {
    suspend fun execute() {
        try {
            startCall()
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so it propagates instead of being recorded as a start
            // failure.
            throw cancelled
        } catch (_: Exception) {
            slot.failure = "CONFERENCE_LINK_START_FAILED"
        } finally {
            // States are refreshed on every exit path, including failures and early returns.
            aggregate.refreshStates()
        }
    }

    private suspend fun startCall() {
        val runtime = checkNotNull(slot.assembly).runtime
        val preparation = runtime.beginStartOutgoing(slot.peer.accountId, slot.mode)
        val prepared = preparation.load()
        // Loading may suspend and the slot may be replaced meanwhile; stale slots cancel the
        // prepared start.
        if (!aggregate.isCurrent(slot)) {
            prepared.cancel()
            return
        }
        if (!prepared.isCurrent()) {
            prepared.cancel()
            return
        }
        val priority = ProcessCallMediaPriority.gate.acquireCall(slot)
        slot.priority = priority
        // Acquiring priority may suspend, so the slot is rechecked; a stale slot releases both
        // prepared start and priority.
        if (!aggregate.isCurrent(slot)) {
            prepared.cancel()
            priority.close()
            return
        }
        val result = withContext(priority.contextElement()) {
            prepared.startOutgoingResult(
                outgoingMicrophonePermissionProvider = aggregate,
                outgoingCameraPermissionProvider = aggregate,
            )
        }
        // Results without a code are recorded as stale.
        if (result !is OutgoingCallStartResult.Started) {
            slot.failure = when (result) {
                is OutgoingCallStartResult.Failed -> result.code
                is OutgoingCallStartResult.Rejected -> result.code
                else -> "CONFERENCE_LINK_START_STALE"
            }
        }
    }
}
