package com.taltavex.core.calls

private suspend fun WithdrawalAwareCallRuntime.finishPreparedRemoteAnswer(
    prepared: PreparedCallOperation<CallCoordinatorEventResult>,
    pendingIce: List<PreparedCallOperation<CallIceRuntimeResult>>,
): CallCoordinatorEventResult {
    val applied = prepared.complete()
    // A rejected answer returns before any queued ICE candidate is completed.
    if (applied is CallCoordinatorEventResult.Rejected) {
        return applied
    }
    // Flush the ICE candidates queued before the answer; the first one not applied rejects the answer.
    for (candidate in pendingIce) {
        val iceResult = candidate.complete()
        if (iceResult == CallIceRuntimeResult.Applied) {
            continue
        }
        // Buffered counts as failure here: after the answer, each candidate must apply.
        val reason = when (iceResult) {
            CallIceRuntimeResult.Buffered -> "CALL_LOCAL_ICE_FLUSH_BUFFERED"
            is CallIceRuntimeResult.Rejected -> iceResult.code
            is CallIceRuntimeResult.Failed -> iceResult.code
            // Unreachable, since Applied continues above; kept so the when is exhaustive.
            CallIceRuntimeResult.Applied -> error("Handled above")
        }
        // Candidates after this one stay uncompleted.
        return CallCoordinatorEventResult.Rejected(
            reason,
            delegate.currentState(),
        )
    }
    return applied
}
