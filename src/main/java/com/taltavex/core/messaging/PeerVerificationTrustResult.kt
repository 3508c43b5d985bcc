/*
 * Sealed outcomes of checking a peer's verification state; every case except Verified and
 * Unverified carries a code string.
 */
package com.taltavex.core.messaging

sealed interface PeerVerificationTrustResult {
    data class Verified(val verifiedAtEpochMillis: Long) : PeerVerificationTrustResult
    data object Unverified : PeerVerificationTrustResult
    data class KeyChanged(val code: String) : PeerVerificationTrustResult
    data class FinalizationPending(val code: String) : PeerVerificationTrustResult
    data class Unavailable(val code: String) : PeerVerificationTrustResult
}
