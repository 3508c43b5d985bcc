/*
 * Acquiring a TURN credential yields either a lease or a failure code with a retry flag.
 */
package com.taltavex.core.calls

sealed interface TurnCredentialAcquireResult {
    data class Ready(
        val lease: TurnCredentialLease,
    ) : TurnCredentialAcquireResult

    data class Failed(
        val code: String,
        val retryable: Boolean,
    ) : TurnCredentialAcquireResult
}
