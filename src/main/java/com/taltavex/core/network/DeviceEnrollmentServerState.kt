/*
 * Declares the suspending server-side store behind enrollment completion. It loads a challenge's
 * stored state, looks up an earlier result by idempotency key, and commits a finished enrollment
 * together with its request fingerprint and timestamp.
 */
package com.taltavex.core.network

import com.taltavex.core.identity.EnrollmentChallengeId

interface DeviceEnrollmentServerState {
    suspend fun loadChallenge(challengeId: EnrollmentChallengeId): StoredEnrollmentChallengeState

    suspend fun findIdempotentResult(
        idempotencyKey: String,
    ): EnrollmentIdempotencyRecord?

    suspend fun commitEnrollment(
        challengeId: EnrollmentChallengeId,
        idempotencyKey: String,
        requestFingerprintSha256: ByteArray,
        response: DeviceEnrollmentCompleteResponse,
        nowEpochMillis: Long,
    ): EnrollmentCommitResult
}
