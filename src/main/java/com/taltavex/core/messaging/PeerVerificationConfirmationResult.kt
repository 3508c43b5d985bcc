/*
 * Outcome of confirming a peer verification: verified with a timestamp, or retry-pending or
 * rejected with a code.
 */
package com.taltavex.core.messaging

sealed interface PeerVerificationConfirmationResult {
    data class Verified(val verifiedAtEpochMillis: Long) : PeerVerificationConfirmationResult

    data class RetryPending(val code: String) : PeerVerificationConfirmationResult

    data class Rejected(val code: String) : PeerVerificationConfirmationResult
}
