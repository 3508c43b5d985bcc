/*
 * Result of preparing verification: a ready challenge, or an error code plus whether a retry may
 * succeed.
 */
package com.taltavex.core.messaging

sealed interface PeerVerificationPreparationResult {
    data class Ready(
        val challenge: PeerVerificationChallenge
    ) : PeerVerificationPreparationResult

    data class Unavailable(
        val code: String,
        val retryable: Boolean
    ) : PeerVerificationPreparationResult
}
