/*
 * Handling outcome: applied, rejected with a code, or failed with a code and a retry flag.
 */
package com.taltavex.core.calls

sealed interface CallMediaKeyRuntimeResult {
    data object Applied : CallMediaKeyRuntimeResult
    data class Rejected(val code: String) : CallMediaKeyRuntimeResult
    data class Failed(val code: String, val retryable: Boolean) : CallMediaKeyRuntimeResult
}
