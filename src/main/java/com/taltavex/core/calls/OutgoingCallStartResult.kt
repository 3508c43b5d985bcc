/*
 * Outcome of starting an outgoing call: started with its state and recipient device ids, rejected
 * with a permanence flag, or failed with a retry hint and state.
 */
package com.taltavex.core.calls

sealed interface OutgoingCallStartResult {
    data class Started(
        val state: CallState,
        val trustLevel: CallPeerTrustLevel,
        val recipientDeviceIds: List<Int>,
    ) : OutgoingCallStartResult

    data class Rejected(
        val code: String,
        val permanent: Boolean,
    ) : OutgoingCallStartResult

    data class Failed(
        val code: String,
        val retryable: Boolean,
        val state: CallState,
    ) : OutgoingCallStartResult
}
