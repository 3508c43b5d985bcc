/*
 * Reports a transition outcome as applied, no-op or rejected with a reason, each carrying the
 * resulting call state.
 */
package com.taltavex.core.calls

sealed interface CallTransitionResult {
    data class Applied(
        val state: CallState,
    ) : CallTransitionResult

    data class NoOp(
        val state: CallState,
    ) : CallTransitionResult

    data class Rejected(
        val state: CallState,
        val reason: CallTransitionRejection,
    ) : CallTransitionResult
}
