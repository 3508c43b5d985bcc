package com.taltavex.core.messaging

/** Derives trust state by comparing the stored snapshot with the current basis. */
class PeerVerificationStateEvaluator(
    private val snapshotStore: PeerVerificationSnapshotStore,
) {
    fun evaluate(current: PeerVerificationBasis): PeerVerificationEvaluation {
        // No snapshot means Unverified. A corrupt snapshot throws out of evaluate.
        val snapshot = snapshotStore.load(current.peerAccountId)
            ?: return PeerVerificationEvaluation.Unverified

        // Checks run in a fixed order, and only the first drift reason found is reported.
        if (snapshot.localAccountId != current.localAccountId) {
            return PeerVerificationEvaluation.KeyChanged(PeerVerificationDriftReason.LOCAL_ACCOUNT_CHANGED)
        }
        if (snapshot.localDeviceId != current.localDeviceId) {
            return PeerVerificationEvaluation.KeyChanged(PeerVerificationDriftReason.LOCAL_DEVICE_CHANGED)
        }
        if (snapshot.localIdentityFingerprintSha256 != current.localIdentityFingerprintSha256) {
            return PeerVerificationEvaluation.KeyChanged(PeerVerificationDriftReason.LOCAL_IDENTITY_CHANGED)
        }

        // Device IDs are compared as ordered lists, so the same devices in a different order count
        // as a changed set. Equal ID lists also guarantee that zip pairs every device.
        val snapshotIds = snapshot.remoteDevices.map { it.deviceId }
        val currentIds = current.remoteDevices.map { it.deviceId }
        if (snapshotIds != currentIds) {
            return PeerVerificationEvaluation.KeyChanged(PeerVerificationDriftReason.REMOTE_DEVICE_SET_CHANGED)
        }
        val changedIdentity = snapshot.remoteDevices.zip(current.remoteDevices).any { (verified, active) ->
            verified.identityFingerprintSha256 != active.identityFingerprintSha256
        }
        if (changedIdentity) {
            return PeerVerificationEvaluation.KeyChanged(PeerVerificationDriftReason.REMOTE_IDENTITY_CHANGED)
        }
        // Drift checks come first, so a pending snapshot with drift reports KeyChanged, not
        // PendingFinalization.
        return when (snapshot.commitState) {
            PeerVerificationSnapshotCommitState.PENDING_FINALIZATION ->
                PeerVerificationEvaluation.PendingFinalization(snapshot.verifiedAtEpochMillis)
            PeerVerificationSnapshotCommitState.COMMITTED ->
                PeerVerificationEvaluation.Verified(snapshot.verifiedAtEpochMillis)
        }
    }
}
