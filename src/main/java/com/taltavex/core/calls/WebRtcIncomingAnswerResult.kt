/*
 * Result of building the answer for an incoming call: either non-blank SDP, or a failure whose
 * code must pass requireValidIncomingControlCode.
 */
package com.taltavex.core.calls

sealed interface WebRtcIncomingAnswerResult {
    data class Ready(val sessionDescription: String) : WebRtcIncomingAnswerResult {
        init {
            require(sessionDescription.isNotBlank()) { "WebRTC answer SDP must not be blank" }
        }
    }

    data class Failed(val code: String, val retryable: Boolean) : WebRtcIncomingAnswerResult {
        init {
            requireValidIncomingControlCode(code)
        }
    }
}
