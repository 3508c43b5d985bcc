/*
 * Applying a TURN credential either succeeds or fails with a code and a retry flag.
 */
package com.taltavex.core.calls

sealed interface TurnCredentialApplyResult {
    data object Applied : TurnCredentialApplyResult

    data class Failed(
        val code: String,
        val retryable: Boolean,
    ) : TurnCredentialApplyResult {
        /**
         * Every Failed code is passed to requireValidTurnRefreshCode as soon as it is constructed.
         */
        init {
            requireValidTurnRefreshCode(code)
        }
    }
}
