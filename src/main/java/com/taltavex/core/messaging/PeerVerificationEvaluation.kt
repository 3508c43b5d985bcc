/*
 * Models the outcomes of evaluating a peer's verification: none, awaiting finalization, verified
 * at a timestamp, or invalidated by a key change.
 */
package com.taltavex.core.messaging

sealed interface PeerVerificationEvaluation {
    data object Unverified : PeerVerificationEvaluation

    data class PendingFinalization(
        val verifiedAtEpochMillis: Long
    ) : PeerVerificationEvaluation

    data class Verified(
        val verifiedAtEpochMillis: Long
    ) : PeerVerificationEvaluation

    data class KeyChanged(
        val reason: PeerVerificationDriftReason
    ) : PeerVerificationEvaluation
}
