// Stand-in for the RAVEN backend (see BackendStandIn.kt): enrollment and device-link proofs are checked by
// core/network's DeviceEnrollmentServerVerifier over the stand-in's challenges. BackendStandIn builds it
// directly and hands it to enrollmentRoutes.
package com.taltavex.stubs.backend

import com.taltavex.core.identity.EnrollmentChallengeId
import com.taltavex.core.model.DeviceId
import com.taltavex.core.network.DeviceEnrollmentCompleteRequest
import com.taltavex.core.network.DeviceEnrollmentCompleteResponse
import com.taltavex.core.network.DeviceEnrollmentServerState
import com.taltavex.core.network.DeviceEnrollmentServerVerificationResult
import com.taltavex.core.network.DeviceEnrollmentServerVerifier
import com.taltavex.core.network.EnrollmentCommitResult
import com.taltavex.core.network.EnrollmentIdempotencyRecord
import com.taltavex.core.network.JcaEcdsaDeviceEnrollmentSignatureVerifier
import com.taltavex.core.network.StoredEnrollmentChallengeState
import kotlinx.coroutines.runBlocking

/**
 * Checks an enrollment proof by blocking on a fresh DeviceEnrollmentServerVerifier per call, over
 * state bound to the caller's scope, and folds its results into fewer ProofOutcome refusals (a
 * replay and an idempotency conflict both become REPLAYED). In that state, a challenge issued to
 * another scope reads as missing. A commit first returns any record stored under its scope and
 * key, then moves the challenge from active to consumed and stores the result.
 */
class VerifiedProofCheck(private val challenges: EnrollmentChallenges) : EnrollmentProofCheck {
    private val signatures = JcaEcdsaDeviceEnrollmentSignatureVerifier()
    private val attestation = KeyAttestationCheck()

    override fun check(request: DeviceEnrollmentCompleteRequest, scope: String, deviceId: Int): ProofOutcome = runBlocking {
        val verifier = DeviceEnrollmentServerVerifier(
            state = ScopedServerState(challenges, scope),
            signatureVerifier = signatures,
            attestationVerifier = attestation,
            deviceIdFactory = { DeviceId(deviceId.toString()) },
        )
        when (val result = verifier.verify(request)) {
            is DeviceEnrollmentServerVerificationResult.Accepted -> ProofOutcome.Accepted(result.response)
            DeviceEnrollmentServerVerificationResult.UnknownChallenge -> ProofOutcome.Refused.UNKNOWN_CHALLENGE
            DeviceEnrollmentServerVerificationResult.ChallengeExpired -> ProofOutcome.Refused.EXPIRED
            DeviceEnrollmentServerVerificationResult.ChallengeReplayed,
            DeviceEnrollmentServerVerificationResult.IdempotencyConflict -> ProofOutcome.Refused.REPLAYED
            DeviceEnrollmentServerVerificationResult.UnsupportedProtocol,
            DeviceEnrollmentServerVerificationResult.MalformedProof -> ProofOutcome.Refused.MALFORMED
            DeviceEnrollmentServerVerificationResult.SignatureInvalid,
            is DeviceEnrollmentServerVerificationResult.AttestationRejected -> ProofOutcome.Refused.REJECTED
        }
    }
}

/** The challenges issued to one scope, and the enrollments committed under its idempotency keys. */
private class ScopedServerState(private val challenges: EnrollmentChallenges, private val scope: String) : DeviceEnrollmentServerState {
    override suspend fun loadChallenge(challengeId: EnrollmentChallengeId): StoredEnrollmentChallengeState {
        if (challengeId.value in challenges.consumed) return StoredEnrollmentChallengeState.Consumed
        val (owner, challenge) = challenges.active[challengeId.value] ?: return StoredEnrollmentChallengeState.Missing
        return if (owner == scope) StoredEnrollmentChallengeState.Active(challenge) else StoredEnrollmentChallengeState.Missing
    }

    override suspend fun findIdempotentResult(idempotencyKey: String): EnrollmentIdempotencyRecord? =
        challenges.results["$scope:$idempotencyKey"]

    override suspend fun commitEnrollment(
        challengeId: EnrollmentChallengeId,
        idempotencyKey: String,
        requestFingerprintSha256: ByteArray,
        response: DeviceEnrollmentCompleteResponse,
        nowEpochMillis: Long,
    ): EnrollmentCommitResult {
        challenges.results["$scope:$idempotencyKey"]?.let { return EnrollmentCommitResult.Idempotent(it) }
        if (challengeId.value in challenges.consumed) return EnrollmentCommitResult.ChallengeReplayed
        val (owner, challenge) = challenges.active[challengeId.value]?.takeIf { it.first == scope }
            ?: return EnrollmentCommitResult.ChallengeMissing
        if (nowEpochMillis >= challenge.expiresAtEpochMillis) return EnrollmentCommitResult.ChallengeExpired
        challenges.active.remove(challengeId.value)
        challenges.consumed += challengeId.value
        challenges.results["$owner:$idempotencyKey"] = EnrollmentIdempotencyRecord(requestFingerprintSha256, response)
        return EnrollmentCommitResult.Committed(response)
    }
}
