package com.taltavex.core.calls

internal fun requireValidIncomingOfferCode(code: String) {
    require(code.isNotBlank() && code.length <= 128) { "Incoming offer code is invalid" }
}

/**
 * Outcome of a remote offer. Every outcome carries the call state it left behind.
 */
sealed interface IncomingCallOfferResult {
    /**
     * The offer was applied and the call rings; the trust level and the peer's active devices
     * select who receives this device's media-key advertisement.
     */
    data class Ringing(
        val state: CallState,
        val trustLevel: CallPeerTrustLevel,
        val activePeerDeviceIds: List<Int>,
    ) : IncomingCallOfferResult

    /**
     * A permanent rejection is remembered for the signal and never retried; otherwise the signal
     * is delivered again.
     */
    data class Rejected(
        val code: String,
        val permanent: Boolean,
        val state: CallState,
    ) : IncomingCallOfferResult

    data class Failed(
        val code: String,
        val retryable: Boolean,
        val state: CallState,
    ) : IncomingCallOfferResult
}
