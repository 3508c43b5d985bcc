/*
 * Outcome of applying an incoming offer: Applied, or Failed with a code checked at construction
 * and a retryable flag.
 */
package com.taltavex.core.calls

sealed interface IncomingWebRtcOfferResult {
    data object Applied : IncomingWebRtcOfferResult

    data class Failed(
        val code: String,
        val retryable: Boolean,
    ) : IncomingWebRtcOfferResult {
        init {
            requireValidIncomingOfferCode(code)
        }
    }
}
