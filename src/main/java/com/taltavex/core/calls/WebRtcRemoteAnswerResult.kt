/*
 * Either the remote answer was applied, or it failed with a code and a retry flag.
 */
package com.taltavex.core.calls

sealed interface WebRtcRemoteAnswerResult {
    data object Applied : WebRtcRemoteAnswerResult
    data class Failed(val code: String, val retryable: Boolean) : WebRtcRemoteAnswerResult
}
