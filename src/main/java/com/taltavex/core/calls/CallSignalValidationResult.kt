/*
 * Validation outcome: the single Accepted object, or Rejected carrying one CallSignalRejection.
 */
package com.taltavex.core.calls

sealed interface CallSignalValidationResult {
    data object Accepted : CallSignalValidationResult
    data class Rejected(val reason: CallSignalRejection) : CallSignalValidationResult
}
