package com.taltavex.core.calls

internal class BeginRemoteAnswerCancel(private val prepared: PreparedCallOperation<CallCoordinatorEventResult>) {
    /**
     * Cancels the prepared remote-answer operation and produces no result.
     */
    suspend operator fun invoke() { prepared.cancel() }
}
