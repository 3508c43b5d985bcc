/*
 * The outcome of one refresh attempt: nothing to do, a new lease, or a failure whose code is
 * validated on construction.
 */
package com.taltavex.core.calls

internal sealed interface TurnCredentialRefreshResult {
    data object NotNeeded : TurnCredentialRefreshResult

    data class Refreshed(val lease: TurnCredentialLease) : TurnCredentialRefreshResult

    data class Failed(
        val code: String,
        val retryable: Boolean,
    ) : TurnCredentialRefreshResult {
        init {
            requireValidTurnRefreshCode(code)
        }
    }
}
