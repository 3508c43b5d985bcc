/*
 * Outcome of scanning one peer QR code: a new match with updated state, a repeat match with
 * unchanged state, or a rejection code.
 */
package com.taltavex.feature.securitycenter

sealed interface PeerVerificationScanResult {
    data class Matched(
        val deviceId: Int,
        val state: PeerVerificationScanState,
    ) : PeerVerificationScanResult

    data class AlreadyMatched(
        val deviceId: Int,
        val state: PeerVerificationScanState,
    ) : PeerVerificationScanResult

    data class Rejected(val code: String) : PeerVerificationScanResult
}
