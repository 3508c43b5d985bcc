package com.taltavex.core.network

/**
 * The outcome of attempting to commit an enrollment.
 */
sealed interface EnrollmentCommitResult {
    /** Fresh enrollment committed. */
    data class Committed(val response: DeviceEnrollmentCompleteResponse) : EnrollmentCommitResult
    /** Enrollment already committed: the original record is replayed. */
    data class Idempotent(val record: EnrollmentIdempotencyRecord) : EnrollmentCommitResult
    /** Reject: unknown challenge id. */
    data object ChallengeMissing : EnrollmentCommitResult
    /** Reject: challenge already consumed. */
    data object ChallengeReplayed : EnrollmentCommitResult
    /** Reject: challenge past its expiry. */
    data object ChallengeExpired : EnrollmentCommitResult
}
