package com.taltavex.core.calls

internal fun requireValidIncomingControlCode(code: String) {
    require(code.isNotBlank() && code.length <= 128) { "Incoming control code is invalid" }
}

/**
 * Outcome of a local control on an incoming call (ringing notice, accept, reject). Every outcome
 * carries the call state it left behind.
 */
sealed interface IncomingCallLocalControlResult {
    data class Applied(val state: CallState) : IncomingCallLocalControlResult

    data class Rejected(
        val code: String,
        val state: CallState,
    ) : IncomingCallLocalControlResult

    data class Failed(
        val code: String,
        val retryable: Boolean,
        val state: CallState,
    ) : IncomingCallLocalControlResult
}
