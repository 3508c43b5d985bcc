/*
 * Outcome of a proof attempt: an expired challenge or a completed proof.
 */
package com.taltavex.core.identity

sealed interface DeviceEnrollmentProofResult {
    data object ChallengeExpired : DeviceEnrollmentProofResult

    data class Success(
        val proof: DeviceEnrollmentProof,
    ) : DeviceEnrollmentProofResult
}
