/*
 * Lists the outcomes of checking a device enrollment completion on the server. There is one
 * accepted case and failure cases for the challenge, idempotency, protocol, signature, proof
 * format and attestation. Callers can match on it exhaustively.
 */
package com.taltavex.core.network

sealed interface DeviceEnrollmentServerVerificationResult {
    /**
     * Only Accepted carries a response; replayed marks a result returned again for a
     * repeated request.
     */
    data class Accepted(
        val response: DeviceEnrollmentCompleteResponse,
        val replayed: Boolean,
    ) : DeviceEnrollmentServerVerificationResult

    data object UnknownChallenge : DeviceEnrollmentServerVerificationResult

    data object ChallengeExpired : DeviceEnrollmentServerVerificationResult

    data object ChallengeReplayed : DeviceEnrollmentServerVerificationResult

    data object IdempotencyConflict : DeviceEnrollmentServerVerificationResult

    data object UnsupportedProtocol : DeviceEnrollmentServerVerificationResult

    data object SignatureInvalid : DeviceEnrollmentServerVerificationResult

    data object MalformedProof : DeviceEnrollmentServerVerificationResult

    /**
     * Unlike the other failures, this one carries a free-text reason.
     */
    data class AttestationRejected(
        val reason: String,
    ) : DeviceEnrollmentServerVerificationResult
}
