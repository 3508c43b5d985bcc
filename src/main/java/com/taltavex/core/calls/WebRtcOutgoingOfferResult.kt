/*
 * Result of creating an offer: non-blank SDP, or a failure whose code, unlike the incoming
 * answer's, is not validated here.
 */
package com.taltavex.core.calls

sealed interface WebRtcOutgoingOfferResult {
    data class Ready(val sessionDescription: String) : WebRtcOutgoingOfferResult {
        init {
            require(sessionDescription.isNotBlank()) { "WebRTC offer SDP must not be blank" }
        }
    }

    data class Failed(val code: String, val retryable: Boolean) : WebRtcOutgoingOfferResult
}
