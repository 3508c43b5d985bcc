/*
 * Either the remote ICE candidate was applied, or it failed; a failure's code must pass
 * requireValidIceCode when the result is constructed.
 */
package com.taltavex.core.calls

sealed interface WebRtcRemoteIceResult {
    data object Applied : WebRtcRemoteIceResult
    data class Failed(val code: String, val retryable: Boolean) : WebRtcRemoteIceResult {
        init {
            requireValidIceCode(code)
        }
    }
}
