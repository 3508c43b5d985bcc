package com.taltavex.core.calls

/**
 * Outcome of capturing the peer's trust before an incoming offer may ring.
 */
sealed interface IncomingCallTrustPreparationResult {
    data object Ready : IncomingCallTrustPreparationResult

    data class Failed(val code: String) : IncomingCallTrustPreparationResult
}
