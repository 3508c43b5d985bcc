package com.taltavex.core.network

interface DeviceEnrollmentServerState {
    suspend fun loadChallenge(challengeId: String): StoredEnrollmentChallengeState

    /**
     * Null means no earlier result is stored under this key.
     */
    suspend fun findIdempotentResult(
        idempotencyKey: String,
    ): EnrollmentIdempotencyRecord?

    suspend fun commitEnrollment(
        challengeId: String,
        idempotencyKey: String,
        requestFingerprintSha256: ByteArray,
        response: DeviceEnrollmentCompleteResponse,
        nowEpochMillis: Long,
    ): EnrollmentCommitResult
}
