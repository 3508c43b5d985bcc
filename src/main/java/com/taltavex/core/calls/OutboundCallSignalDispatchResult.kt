package com.taltavex.core.calls

/**
 * Result of dispatching an outbound call-control signal.
 */
sealed interface OutboundCallSignalDispatchResult {
    /**
     * The request was sent.
     */
    data object Sent : OutboundCallSignalDispatchResult

    /**
     * The request did not complete.
     */
    data class Failed(
        /** Error code of the failure; must be a valid incoming control code. */
        val code: String,
        val retryable: Boolean,
    ) : OutboundCallSignalDispatchResult {
        /**
         * The check runs in init, so it also applies to every Failed made through copy().
         */
        init {
            requireValidIncomingControlCode(code)
        }
    }
}
