/*
 * Enrolls the device through a stored state that is Empty, Pending (in phase GENERATING_KEY,
 * READY_TO_SUBMIT or COMPLETION_ATTEMPTED) or Active. enroll loads that state and branches on it.
 * From Empty it requests a challenge and saves a Pending state. A Pending state moves forward by
 * preparing the binding key, building a proof, saving the attempt and then submitting it with the
 * idempotency key. A checked success is saved as Active. Each phase is saved before the next side
 * effect, so a later enroll call resumes where a crash stopped, and resetExpiredPendingEnrollment
 * clears an expired Pending state and its key.
 */
package com.taltavex.core.network

import com.taltavex.core.identity.DeviceBindingPublicKeyFingerprint
import com.taltavex.core.identity.DeviceEnrollmentProofFactory
import com.taltavex.core.identity.DeviceEnrollmentProofResult
import java.util.UUID

/**
 * idempotencyKeyFactory defaults to a random UUID string of 36 characters, which fits the 8..128
 * check. Every expiry decision reads nowEpochMillis, so replacing it controls them all.
 */
class DeviceEnrollmentCoordinator(
    private val repository: DeviceEnrollmentRepository,
    private val proofFactory: DeviceEnrollmentProofFactory,
    private val stateStore: DeviceEnrollmentStateStore,
    private val idempotencyKeyFactory: () -> String = {
        UUID.randomUUID().toString()
    },
    private val nowEpochMillis: () -> Long = {
        System.currentTimeMillis()
    },
) {

    // The default key is produced on every call but only used from Empty. A resumed Pending state
    // keeps the key saved at its first save, so retries send the same key.
    suspend fun enroll(
        metadata: AndroidDeviceClientMetadata,
        idempotencyKey: String = idempotencyKeyFactory(),
    ): DeviceEnrollmentClientResult {
        // A store failure ends the call before any key or network work.
        val state = try {
            stateStore.load()
        } catch (error: Exception) {
            return DeviceEnrollmentClientResult.Failure(
                code = "ENROLLMENT_STATE_UNAVAILABLE",
            )
        }

        return when (state) {
            is DeviceEnrollmentLocalState.Active -> verifyActiveState(state)
            is DeviceEnrollmentLocalState.Pending -> resumePending(
                pending = state,
                metadata = metadata,
            )
            DeviceEnrollmentLocalState.Empty -> beginFreshEnrollment(
                metadata = metadata,
                idempotencyKey = idempotencyKey,
            )
        }
    }

    // Uses no network. It only deletes the local key and clears local state.
    suspend fun resetExpiredPendingEnrollment(): DeviceEnrollmentResetResult {
        val state = try {
            stateStore.load()
        } catch (error: Exception) {
            return DeviceEnrollmentResetResult.Failure(
                code = "ENROLLMENT_STATE_UNAVAILABLE",
            )
        }

        return when (state) {
            DeviceEnrollmentLocalState.Empty ->
                DeviceEnrollmentResetResult.NothingToReset

            is DeviceEnrollmentLocalState.Active ->
                DeviceEnrollmentResetResult.ActiveDeviceRefused

            is DeviceEnrollmentLocalState.Pending ->
                resetExpiredPending(state)
        }
    }

    // Compares the key that exists now with the fingerprint saved at activation. Only a key that
    // is present and equal yields AlreadyActive, and no server call is made.
    private suspend fun verifyActiveState(
        state: DeviceEnrollmentLocalState.Active,
    ): DeviceEnrollmentClientResult {
        val currentFingerprint = try {
            proofFactory.currentDeviceBindingKeyFingerprint()
        } catch (error: Exception) {
            return DeviceEnrollmentClientResult.Failure(
                code = "ACTIVE_DEVICE_BINDING_KEY_UNAVAILABLE",
            )
        }

        return when {
            currentFingerprint == null -> {
                DeviceEnrollmentClientResult.Failure(
                    code = "ACTIVE_DEVICE_BINDING_KEY_MISSING",
                )
            }

            currentFingerprint != state.publicKeySha256 -> {
                DeviceEnrollmentClientResult.Failure(
                    code = "ACTIVE_DEVICE_BINDING_KEY_MISMATCH",
                )
            }

            else -> DeviceEnrollmentClientResult.AlreadyActive(
                deviceId = state.deviceId,
            )
        }
    }

    private suspend fun beginFreshEnrollment(
        metadata: AndroidDeviceClientMetadata,
        idempotencyKey: String,
    ): DeviceEnrollmentClientResult {
        // A UUID (36 characters) passes, while a key of 3 characters or 129 characters is rejected
        // before any key or network work.
        if (idempotencyKey.length !in 8..128) {
            return DeviceEnrollmentClientResult.Failure(
                code = "INVALID_ENROLLMENT_IDEMPOTENCY_KEY",
            )
        }

        val existingFingerprint = try {
            proofFactory.currentDeviceBindingKeyFingerprint()
        } catch (error: Exception) {
            return DeviceEnrollmentClientResult.Failure(
                code = "DEVICE_BINDING_KEY_UNAVAILABLE",
            )
        }

        // A key that exists without tracked local state cannot be trusted for a fresh enrollment.
        if (existingFingerprint != null) {
            return DeviceEnrollmentClientResult.Failure(
                code = "UNTRACKED_DEVICE_BINDING_KEY",
            )
        }

        // The challenge is requested only after confirming that no key exists. The repository's
        // failure code and request id pass through unchanged.
        val challenge = when (val result = repository.requestChallenge(metadata)) {
            is NetworkResult.Failure -> return DeviceEnrollmentClientResult.Failure(
                code = result.code,
                providerRequestId = result.requestId,
            )

            is NetworkResult.Success -> result.value
        }

        // No key exists yet, so the fingerprint is null. Saving before key creation lets a crashed
        // run resume in GENERATING_KEY with the same challenge and idempotency key.
        val pending = DeviceEnrollmentLocalState.Pending(
            challenge = challenge,
            idempotencyKey = idempotencyKey,
            phase = PendingEnrollmentPhase.GENERATING_KEY,
            publicKeySha256 = null,
        )

        try {
            stateStore.save(pending)
        } catch (error: Exception) {
            return DeviceEnrollmentClientResult.Failure(
                code = "ENROLLMENT_STATE_PERSIST_FAILED",
            )
        }

        // Continues straight into key preparation and submission in the same call.
        return resumePending(
            pending = pending,
            metadata = metadata,
        )
    }

    private suspend fun resumePending(
        pending: DeviceEnrollmentLocalState.Pending,
        metadata: AndroidDeviceClientMetadata,
    ): DeviceEnrollmentClientResult {
        // This is checked before expiry so that a saved attempt is always replayed, even past the
        // deadline, where the replay can report CompletionOutcomeUnknown instead of dropping it.
        if (pending.phase == PendingEnrollmentPhase.COMPLETION_ATTEMPTED) {
            return replayAttemptedCompletion(pending)
        }

        // Equality counts as expired: with expiresAt 1000, a clock reading of 1000 already returns
        // ExpiredPendingResetRequired.
        if (nowEpochMillis() >= pending.challenge.expiresAtEpochMillis) {
            return DeviceEnrollmentClientResult.ExpiredPendingResetRequired
        }

        val ready = when (pending.phase) {
            PendingEnrollmentPhase.GENERATING_KEY -> {
                // preparePendingKey returns null for every failure, including a challenge it saw
                // as expired. Re-reading the clock here sorts a late null into expiry rather than
                // a preparation failure.
                preparePendingKey(
                    pending = pending,
                ) ?: return if (
                    nowEpochMillis() >= pending.challenge.expiresAtEpochMillis
                ) {
                    DeviceEnrollmentClientResult.ExpiredPendingResetRequired
                } else {
                    DeviceEnrollmentClientResult.Failure(
                        code = "DEVICE_BINDING_KEY_PREPARATION_FAILED",
                    )
                }
            }

            PendingEnrollmentPhase.READY_TO_SUBMIT -> pending

            PendingEnrollmentPhase.COMPLETION_ATTEMPTED -> {
                // Unreachable because of the early return above. It only completes the exhaustive
                // when.
                error("Handled above")
            }
        }

        // Both branches give a state whose fingerprint preparePendingKey has set: the fresh
        // result, or a READY_TO_SUBMIT state that it saved earlier.
        val expectedFingerprint = requireNotNull(
            ready.publicKeySha256,
        )

        // The saved fingerprint is passed as the expected key. Any exception from this call is
        // reported as a key mismatch.
        val result = try {
            proofFactory.createUsingCurrentKey(
                challenge = ready.challenge,
                expectedPublicKeySha256 = expectedFingerprint,
            )
        } catch (error: Exception) {
            return DeviceEnrollmentClientResult.Failure(
                code = "PENDING_DEVICE_BINDING_KEY_MISMATCH",
            )
        }

        val proof = when (result) {
            // Expiry reported by the factory is treated like local clock expiry.
            DeviceEnrollmentProofResult.ChallengeExpired ->
                return DeviceEnrollmentClientResult.ExpiredPendingResetRequired

            is DeviceEnrollmentProofResult.Success -> result.proof
        }

        // The attempt is persisted before submission so it can be replayed after a crash.
        val attempted = ready.copy(
            phase = PendingEnrollmentPhase.COMPLETION_ATTEMPTED,
            attempt = PendingEnrollmentAttempt(
                proof = proof,
                metadata = metadata,
            ),
        )

        // If this save fails, the call returns before the network, so no submission goes out
        // without a recorded attempt.
        try {
            stateStore.save(attempted)
        } catch (error: Exception) {
            return DeviceEnrollmentClientResult.Failure(
                code = "ENROLLMENT_STATE_PERSIST_FAILED",
            )
        }

        return replayAttemptedCompletion(attempted)
    }

    // Serves both a fresh attempt and a resume after restart. Each run sends the same stored
    // proof, metadata and idempotency key.
    private suspend fun replayAttemptedCompletion(
        pending: DeviceEnrollmentLocalState.Pending,
    ): DeviceEnrollmentClientResult {
        // COMPLETION_ATTEMPTED states are only built from a state whose fingerprint is set, with
        // an attempt attached at the same time.
        val fingerprint = requireNotNull(
            pending.publicKeySha256,
        )

        val currentFingerprint = try {
            proofFactory.currentDeviceBindingKeyFingerprint()
        } catch (error: Exception) {
            return DeviceEnrollmentClientResult.Failure(
                code = "PENDING_DEVICE_BINDING_KEY_UNAVAILABLE",
            )
        }

        // The key must still be present and equal before the proof is sent again.
        if (currentFingerprint == null || currentFingerprint != fingerprint) {
            return DeviceEnrollmentClientResult.Failure(
                code = "PENDING_DEVICE_BINDING_KEY_MISMATCH",
            )
        }

        val attempt = requireNotNull(
            pending.attempt,
        )

        return when (
            val result = repository.completeEnrollment(
                proof = attempt.proof,
                metadata = attempt.metadata,
                idempotencyKey = pending.idempotencyKey,
            )
        ) {
            is NetworkResult.Success -> commitActive(
                response = result.value,
                publicKeySha256 = fingerprint,
            )

            is NetworkResult.Failure -> {
                // Once the challenge has expired, a failed replay cannot tell whether the server completed it.
                if (nowEpochMillis() >= pending.challenge.expiresAtEpochMillis) {
                    DeviceEnrollmentClientResult.CompletionOutcomeUnknown
                } else {
                    // The state stays COMPLETION_ATTEMPTED, so the next enroll replays the same
                    // request.
                    DeviceEnrollmentClientResult.Failure(
                        code = result.code,
                        providerRequestId = result.requestId,
                    )
                }
            }
        }
    }

    // Reuses a key that already exists, such as one made before a crash, instead of creating a
    // second key. The stored fingerprint is computed from the proof's SPKI public key, not taken
    // from currentFingerprint.
    private suspend fun preparePendingKey(
        pending: DeviceEnrollmentLocalState.Pending,
    ): DeviceEnrollmentLocalState.Pending? {
        val currentFingerprint = try {
            proofFactory.currentDeviceBindingKeyFingerprint()
        } catch (error: Exception) {
            return null
        }

        val result = try {
            if (currentFingerprint != null) {
                proofFactory.createUsingCurrentKey(
                    challenge = pending.challenge,
                )
            } else {
                proofFactory.createFresh(
                    challenge = pending.challenge,
                )
            }
        } catch (error: Exception) {
            return null
        }

        val proof = when (result) {
            DeviceEnrollmentProofResult.ChallengeExpired -> return null
            is DeviceEnrollmentProofResult.Success -> result.proof
        }

        val ready = pending.copy(
            phase = PendingEnrollmentPhase.READY_TO_SUBMIT,
            publicKeySha256 = DeviceBindingPublicKeyFingerprint.sha256Hex(
                publicKeySpki = proof.publicKeySpki,
            ),
        )

        // The ready state is returned only after it is saved, so the phase in memory matches
        // storage.
        return try {
            stateStore.save(ready)
            ready
        } catch (error: Exception) {
            null
        }
    }

    // Nothing is saved on rejection, so the state stays COMPLETION_ATTEMPTED and a later enroll
    // replays it.
    private fun commitActive(
        response: DeviceEnrollmentCompleteResponse,
        publicKeySha256: String,
    ): DeviceEnrollmentClientResult {
        // A blank device id counts as not active, even when the status is ACTIVE.
        if (
            response.status != DeviceEnrollmentStatus.ACTIVE ||
            response.deviceId.value.isBlank()
        ) {
            return DeviceEnrollmentClientResult.Failure(
                code = "ENROLLMENT_NOT_ACTIVE",
            )
        }

        val trust = response.trust
        // Any one of these rejects the response: a SOFTWARE security level, unverified boot, an
        // unverified app identity, any other trust source, or an enrollment time of zero or less.
        if (
            trust.securityLevel == ServerAttestedSecurityLevel.SOFTWARE ||
            !trust.verifiedBoot ||
            !trust.appIdentityVerified ||
            trust.source !=
            DeviceTrustSource.SERVER_VERIFIED_ANDROID_KEY_ATTESTATION ||
            response.enrolledAtEpochMillis <= 0L
        ) {
            return DeviceEnrollmentClientResult.Failure(
                code = "MALFORMED_ENROLLMENT_RESPONSE",
            )
        }

        // The fingerprint checked during the replay is saved with the device id and the full
        // response as the receipt. Enrolled is returned only after the save succeeds.
        return try {
            stateStore.save(
                DeviceEnrollmentLocalState.Active(
                    deviceId = response.deviceId,
                    publicKeySha256 = publicKeySha256,
                    serverReceipt = response,
                ),
            )
            DeviceEnrollmentClientResult.Enrolled(response)
        } catch (error: Exception) {
            DeviceEnrollmentClientResult.Failure(
                code = "ACTIVE_ENROLLMENT_STATE_PERSIST_FAILED",
            )
        }
    }

    // Refuses before expiry, and also refuses for attempted completions, since the server may
    // already have completed those.
    private suspend fun resetExpiredPending(
        pending: DeviceEnrollmentLocalState.Pending,
    ): DeviceEnrollmentResetResult {
        if (nowEpochMillis() < pending.challenge.expiresAtEpochMillis) {
            return DeviceEnrollmentResetResult.PendingNotExpired
        }

        if (pending.phase == PendingEnrollmentPhase.COMPLETION_ATTEMPTED) {
            return DeviceEnrollmentResetResult.CompletionOutcomeUnknown
        }

        // A GENERATING_KEY state has no saved fingerprint, so the key that exists now is used. It
        // may have been made before a crash.
        val fingerprint = pending.publicKeySha256 ?: run {
            try {
                proofFactory.currentDeviceBindingKeyFingerprint()
            } catch (error: Exception) {
                return DeviceEnrollmentResetResult.Failure(
                    code = "DEVICE_BINDING_KEY_UNAVAILABLE",
                )
            }
        }

        // With no key present, deletion is skipped and only the state is cleared.
        if (fingerprint != null) {
            val deleted = try {
                proofFactory.deleteCurrentDeviceBindingKeyIfFingerprint(
                    fingerprint,
                )
            } catch (error: Exception) {
                // An exception is treated the same as a refused deletion, and the Pending state is
                // kept.
                false
            }

            if (!deleted) {
                return DeviceEnrollmentResetResult.Failure(
                    code = "PENDING_DEVICE_BINDING_KEY_RESET_REFUSED",
                )
            }
        }

        // The state is cleared only after the key is gone, so a failed deletion leaves Pending in
        // place for another reset.
        return try {
            stateStore.clear()
            DeviceEnrollmentResetResult.Reset
        } catch (error: Exception) {
            DeviceEnrollmentResetResult.Failure(
                code = "ENROLLMENT_STATE_CLEAR_FAILED",
            )
        }
    }
}
