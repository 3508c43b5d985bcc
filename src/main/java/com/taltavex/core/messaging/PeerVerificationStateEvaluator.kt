/*
 * Classifies a peer's verification status by loading the stored snapshot for that peer and
 * comparing it with a freshly supplied basis. Checks run in a fixed order: local account, device
 * and identity, then remote device IDs, then remote fingerprints. The first mismatch found is
 * returned as the drift reason. Only a full match yields pending finalization or verified,
 * depending on the snapshot's commit state. Two helpers apply the same account-ID and fingerprint
 * limits as the store's validators.
 */
package com.taltavex.core.messaging

/** Derives trust state by comparing the stored snapshot with the current basis. */
internal class PeerVerificationStateEvaluator(
    private val snapshotStore: PeerVerificationSnapshotStore,
) {
    /**
     * load may throw for an invalid peer ID or a corrupt record; evaluate lets these propagate.
     */
    fun evaluate(current: PeerVerificationBasis): PeerVerificationEvaluation {
        val snapshot = snapshotStore.load(current.peerAccountId)
            ?: return PeerVerificationEvaluation.Unverified

        if (snapshot.localAccountId != current.localAccountId) {
            return PeerVerificationEvaluation.KeyChanged(PeerVerificationDriftReason.LOCAL_ACCOUNT_CHANGED)
        }
        if (snapshot.localDeviceId != current.localDeviceId) {
            return PeerVerificationEvaluation.KeyChanged(PeerVerificationDriftReason.LOCAL_DEVICE_CHANGED)
        }
        if (snapshot.localIdentityFingerprintSha256 != current.localIdentityFingerprintSha256) {
            return PeerVerificationEvaluation.KeyChanged(PeerVerificationDriftReason.LOCAL_IDENTITY_CHANGED)
        }

        val snapshotIds = snapshot.remoteDevices.map { it.deviceId }
        val currentIds = current.remoteDevices.map { it.deviceId }
        // List equality is order-sensitive, so a snapshot with devices [1, 2] against current [2,
        // 1] reports REMOTE_DEVICE_SET_CHANGED.
        if (snapshotIds != currentIds) {
            return PeerVerificationEvaluation.KeyChanged(PeerVerificationDriftReason.REMOTE_DEVICE_SET_CHANGED)
        }
        // zip pairs devices by position, which lines up identical IDs only because the ID lists
        // were just proven equal.
        val changedIdentity = snapshot.remoteDevices.zip(current.remoteDevices).any { (verified, active) ->
            verified.identityFingerprintSha256 != active.identityFingerprintSha256
        }
        if (changedIdentity) {
            return PeerVerificationEvaluation.KeyChanged(PeerVerificationDriftReason.REMOTE_IDENTITY_CHANGED)
        }
        // The when is exhaustive over the enum, so adding a commit state requires a new branch
        // here.
        return when (snapshot.commitState) {
            PeerVerificationSnapshotCommitState.PENDING_FINALIZATION ->
                PeerVerificationEvaluation.PendingFinalization(snapshot.verifiedAtEpochMillis)
            PeerVerificationSnapshotCommitState.COMMITTED ->
                PeerVerificationEvaluation.Verified(snapshot.verifiedAtEpochMillis)
        }
    }
}

/**
 * Same limits as validateAccountId: 1 to 128 non-blank chars and at most 512 UTF-8 bytes.
 */
internal fun validateBasisAccountId(value: String, label: String) {
    require(value.isNotBlank() && value.length <= 128) { "$label must be 1-128 characters" }
    require(value.toByteArray(Charsets.UTF_8).size <= 512) { "$label is too large" }
}

/**
 * Same rule as requireSha256Fingerprint: exactly 64 lowercase hex characters.
 */
internal fun requireBasisFingerprint(value: String) {
    require(value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' }) {
        "Identity fingerprint must be lowercase SHA-256 hex"
    }
}
