/*
 * Pending and Active check themselves in their init blocks, so every instance that exists already
 * meets its rules, and a bad combination fails at construction with IllegalArgumentException. The
 * three pending phases differ in which extra data is present: no key fingerprint and no attempt, a
 * fingerprint only, or both a fingerprint and the exact attempted request. Active holds the
 * assigned device id and key fingerprint, plus an optional server receipt that must agree with
 * them.
 */
package com.taltavex.core.network

import com.taltavex.core.identity.DeviceBindingPublicKeyFingerprint
import com.taltavex.core.identity.DeviceEnrollmentChallenge
import com.taltavex.core.model.DeviceId

/** Local device enrollment state: empty, pending or active. */
public sealed interface DeviceEnrollmentLocalState {
    public data object Empty : DeviceEnrollmentLocalState

    public data class Pending(
        val challenge: DeviceEnrollmentChallenge,
        val idempotencyKey: String,
        val phase: PendingEnrollmentPhase,
        val publicKeySha256: String?,
        val attempt: PendingEnrollmentAttempt? = null,
    ) : DeviceEnrollmentLocalState {
        init {
            require(idempotencyKey.length in 8..128) { "Invalid enrollment idempotency key" }
            when (phase) {
                // No key exists in this phase, so neither a fingerprint nor an attempted request
                // may be stored.
                PendingEnrollmentPhase.GENERATING_KEY -> {
                    require(publicKeySha256 == null) {
                        "Generating-key enrollment state must not bind a key fingerprint"
                    }
                    require(attempt == null) {
                        "Generating-key enrollment state must not contain an attempted request"
                    }
                }
                PendingEnrollmentPhase.READY_TO_SUBMIT -> {
                    // requireNotNull throws when the fingerprint is missing, before its format is
                    // checked.
                    requireValidFingerprint(requireNotNull(publicKeySha256))
                    require(attempt == null) {
                        "Ready enrollment state must not contain an attempted request"
                    }
                }
                PendingEnrollmentPhase.COMPLETION_ATTEMPTED -> {
                    requireValidFingerprint(requireNotNull(publicKeySha256))
                    require(attempt != null) {
                        "Completion-attempted state requires the exact attempted request"
                    }
                    // These checks tie the recorded attempt to this state, so it cannot hold a
                    // proof for another challenge or a key whose SHA-256 hex differs from
                    // publicKeySha256.
                    require(attempt.proof.challengeId == challenge.id) {
                        "Attempted proof challenge does not match pending challenge"
                    }
                    require(
                        DeviceBindingPublicKeyFingerprint.sha256Hex(
                            attempt.proof.publicKeySpki,
                        ) == publicKeySha256,
                    ) {
                        "Attempted proof key does not match pending fingerprint"
                    }
                }
            }
        }
    }

    public data class Active(
        val deviceId: DeviceId,
        val publicKeySha256: String,
        val serverReceipt: DeviceEnrollmentCompleteResponse? = null,
    ) : DeviceEnrollmentLocalState {
        init {
            require(deviceId.value.isNotBlank() && deviceId.value.length <= 256) {
                "Invalid active device id"
            }
            requireValidFingerprint(publicKeySha256)
            // A receipt is optional. When present, it must name this same device with ACTIVE
            // status, report a security level other than SOFTWARE with verified boot and verified
            // app identity from server-verified key attestation, and carry an enrollment time
            // above zero.
            serverReceipt?.let { receipt ->
                require(receipt.deviceId == deviceId && receipt.status == DeviceEnrollmentStatus.ACTIVE)
                require(
                    receipt.trust.securityLevel != ServerAttestedSecurityLevel.SOFTWARE &&
                        receipt.trust.verifiedBoot &&
                        receipt.trust.appIdentityVerified &&
                        receipt.trust.source ==
                        DeviceTrustSource.SERVER_VERIFIED_ANDROID_KEY_ATTESTATION,
                )
                require(receipt.enrolledAtEpochMillis > 0)
            }
        }
    }
}
