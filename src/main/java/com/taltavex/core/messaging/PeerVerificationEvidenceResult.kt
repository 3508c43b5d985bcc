/*
 * The outcome of checking verification evidence is either a confirmed snapshot or a rejection
 * carrying a reason code.
 */
package com.taltavex.core.messaging

sealed interface PeerVerificationEvidenceResult {
    data class Confirmed(
        val snapshot: PeerVerificationSnapshot
    ) : PeerVerificationEvidenceResult

    data class Rejected(
        val code: String
    ) : PeerVerificationEvidenceResult
}
