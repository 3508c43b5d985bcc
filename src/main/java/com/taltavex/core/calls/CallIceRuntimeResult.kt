/*
 * Outcome of handling one ICE candidate: applied, buffered, rejected with a code, or failed with a
 * code and a retryable flag.
 */
package com.taltavex.core.calls

sealed interface CallIceRuntimeResult {
    data object Applied : CallIceRuntimeResult
    data object Buffered : CallIceRuntimeResult
    data class Rejected(val code: String) : CallIceRuntimeResult {
        init { requireValidIceCode(code) }
    }
    data class Failed(val code: String, val retryable: Boolean) : CallIceRuntimeResult {
        init { requireValidIceCode(code) }
    }
}
