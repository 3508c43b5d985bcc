package com.taltavex.core.calls

sealed interface DurableCallSignalHandlingResult {
    data object Handled : DurableCallSignalHandlingResult

    /**
     * The signal is valid but is retained until an incoming-call decision
     * exists; it is counted apart from handled and failed signals.
     */
    data object RetainForIncomingDecision : DurableCallSignalHandlingResult

    /**
     * Both code-carrying results validate their code at construction, so an invalid code throws
     * before any result exists.
     */
    data class TerminalDrop(val code: String) : DurableCallSignalHandlingResult {
        init {
            requireValidDeliveryCode(code)
        }
    }

    data class RetryableFailure(val code: String) : DurableCallSignalHandlingResult {
        init {
            requireValidDeliveryCode(code)
        }
    }
}
