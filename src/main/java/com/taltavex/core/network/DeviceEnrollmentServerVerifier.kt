/*
 * Verifies an enrollment completion request against stored server state and decides its outcome.
 * verify checks protocol and shape, answers repeats of an idempotency key from stored results,
 * then requires an active unexpired challenge, a valid signature and a verified key attestation.
 * The attestation's trust signals set the device status. The built response goes to the state's
 * commitEnrollment, whose result is mapped back to a verification result. Time and device ids come
 * from injected functions that default to system time and a random UUID.
 */
package com.taltavex.core.network

import com.taltavex.core.identity.DeviceEnrollmentSigningPayload
import com.taltavex.core.identity.EnrollmentChallengeId
import com.taltavex.core.model.DeviceId
import java.security.MessageDigest
import java.util.UUID

/**
 * Checks an enrollment completion request in a fixed order and returns the
 * first rejection reason, or the committed enrollment.
 */
class DeviceEnrollmentServerVerifier(
    private val state: DeviceEnrollmentServerState,
    private val signatureVerifier: DeviceEnrollmentSignatureVerifier,
    private val attestationVerifier: AndroidKeyAttestationVerifier,
    private val nowEpochMillis: () -> Long = { System.currentTimeMillis() },
    private val deviceIdFactory: () -> DeviceId = { DeviceId(UUID.randomUUID().toString()) }
) {
    // Each check returns at its first failure, so only the earliest reason is reported. The
    // idempotency lookup runs before the challenge is loaded, so a repeated request still gets its
    // stored answer after its challenge is consumed.
    suspend fun verify(request: DeviceEnrollmentCompleteRequest): DeviceEnrollmentServerVerificationResult {
        if (request.protocolVersion != "RAVEN_DEVICE_ENROLLMENT_V1") {
            return DeviceEnrollmentServerVerificationResult.UnsupportedProtocol
        }
        if (!request.hasValidShape()) {
            return DeviceEnrollmentServerVerificationResult.MalformedProof
        }

        // The fingerprint is computed once and used both for the lookup comparison and for the
        // commit record, so later repeats are compared against this same hash.
        val fingerprint = DeviceEnrollmentRequestFingerprint.sha256(request)
        // A stored result with a matching fingerprint is replayed as accepted. The same key with a
        // different body is a conflict.
        state.findIdempotentResult(request.idempotencyKey)?.let { result ->
            return if (MessageDigest.isEqual(result.requestFingerprintSha256, fingerprint)) {
                DeviceEnrollmentServerVerificationResult.Accepted(result.response, replayed = true)
            } else {
                DeviceEnrollmentServerVerificationResult.IdempotencyConflict
            }
        }

        val challengeId = EnrollmentChallengeId(request.challengeId)
        val challengeState = state.loadChallenge(challengeId)
        val challenge = when (challengeState) {
            is StoredEnrollmentChallengeState.Active -> challengeState.challenge
            StoredEnrollmentChallengeState.Consumed -> {
                return DeviceEnrollmentServerVerificationResult.ChallengeReplayed
            }
            StoredEnrollmentChallengeState.Missing -> {
                return DeviceEnrollmentServerVerificationResult.UnknownChallenge
            }
        }

        // now is read once, so the expiry check and enrolledAtEpochMillis use the same instant. A
        // challenge whose expiry equals now counts as expired.
        val now = nowEpochMillis()
        if (now >= challenge.expiresAtEpochMillis) {
            return DeviceEnrollmentServerVerificationResult.ChallengeExpired
        }

        val signingPayload = DeviceEnrollmentSigningPayload.create(challenge)
        // The signed payload is rebuilt from the stored challenge, not taken from the request.
        if (!signatureVerifier.verify(request.publicKeySpki, signingPayload, request.challengeSignature)) {
            return DeviceEnrollmentServerVerificationResult.SignatureInvalid
        }

        val attestation = when (
            val result = attestationVerifier.verify(
                certificateChainDer = request.attestationCertificateChainDer,
                expectedChallenge = challenge.nonce,
                submittedPublicKeySpki = request.publicKeySpki
            )
        ) {
            is AndroidKeyAttestationVerificationResult.Rejected -> {
                return DeviceEnrollmentServerVerificationResult.AttestationRejected(result.reason)
            }
            is AndroidKeyAttestationVerificationResult.Verified -> result.trust
        }

        val trust = DeviceEnrollmentTrust(
            securityLevel = attestation.securityLevel,
            verifiedBoot = attestation.verifiedBoot,
            appIdentityVerified = attestation.appIdentityVerified
        )
        // Any one weak signal marks the device HIGH_RISK instead of rejecting it: a software-level
        // key, unverified boot or unverified app identity. Only all three passing gives ACTIVE.
        val status = if (
            attestation.securityLevel == ServerAttestedSecurityLevel.SOFTWARE ||
            !attestation.verifiedBoot ||
            !attestation.appIdentityVerified
        ) {
            DeviceEnrollmentStatus.HIGH_RISK
        } else {
            DeviceEnrollmentStatus.ACTIVE
        }
        // A fresh device id is generated even when the commit resolves as idempotent. In that case
        // this response is dropped.
        val response = DeviceEnrollmentCompleteResponse(
            deviceId = deviceIdFactory(),
            status = status,
            trust = trust,
            enrolledAtEpochMillis = now
        )

        // The commit reports its own challenge and idempotency outcomes. These are mapped again
        // because they can differ from what the earlier lookups saw.
        return when (
            val commit = state.commitEnrollment(
                challengeId = challengeId,
                idempotencyKey = request.idempotencyKey,
                requestFingerprintSha256 = fingerprint,
                response = response,
                nowEpochMillis = now
            )
        ) {
            is EnrollmentCommitResult.Committed -> DeviceEnrollmentServerVerificationResult.Accepted(
                response = commit.response,
                replayed = false
            )
            is EnrollmentCommitResult.Idempotent -> if (
                MessageDigest.isEqual(commit.record.requestFingerprintSha256, fingerprint)
            ) {
                // Returns the stored record's response, not the one built above.
                DeviceEnrollmentServerVerificationResult.Accepted(
                    response = commit.record.response,
                    replayed = true
                )
            } else {
                DeviceEnrollmentServerVerificationResult.IdempotencyConflict
            }
            EnrollmentCommitResult.ChallengeExpired ->
                DeviceEnrollmentServerVerificationResult.ChallengeExpired
            EnrollmentCommitResult.ChallengeMissing ->
                DeviceEnrollmentServerVerificationResult.UnknownChallenge
            EnrollmentCommitResult.ChallengeReplayed ->
                DeviceEnrollmentServerVerificationResult.ChallengeReplayed
        }
    }
}
