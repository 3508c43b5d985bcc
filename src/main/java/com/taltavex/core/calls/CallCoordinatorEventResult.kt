/*
 * Two outcomes, Applied or Rejected with a code, each carrying a CallState.
 */
package com.taltavex.core.calls

sealed interface CallCoordinatorEventResult {
    data class Applied(val state: CallState) : CallCoordinatorEventResult
    data class Rejected(val code: String, val state: CallState) : CallCoordinatorEventResult
}
