package com.taltavex.core.calls

internal class BeginRemoteAnswerComplete(
    private val prepared: PreparedCallOperation<CallCoordinatorEventResult>,
    private val local: CallCoordinatorEventResult,
) {
    suspend operator fun invoke(): CallCoordinatorEventResult {
        // Completion always runs first, even when the local result is a rejection.
        val result = prepared.complete()
        // A local rejection wins over the completed operation's result.
        return if (local is CallCoordinatorEventResult.Rejected) local else result
    }
}
