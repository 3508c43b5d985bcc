package com.taltavex.core.calls

private class TransportFailureCleanup(
    private val coordinator: RuntimeCallCoordinator,
    private val callId: CallId,
) {
    /**
     * Ends the call as TransportFailed with a null second argument.
     */
    suspend fun cleanUp() {
        coordinator.terminateAndCleanup(
            callId = callId,
            event = CallEvent.TransportFailed(callId, null),
        )
    }
}
