/*
 * Records which remote devices of a peer were verified against the local device, and refuses to be
 * built in a form that breaks the stored-form rules. Every construction, copy() included, runs
 * init, which checks both account ids, the local device id and fingerprint, the device list, the
 * timestamp and an optional directory revision. A failed require throws IllegalArgumentException.
 * New snapshots start as PENDING_FINALIZATION unless a commit state is passed.
 */
package com.taltavex.core.messaging

data class PeerVerificationSnapshot(
    val peerAccountId: String,
    val localAccountId: String,
    val localDeviceId: Int,
    val localIdentityFingerprintSha256: String,
    val remoteDevices: List<VerifiedPeerDeviceIdentity>,
    val verifiedAtEpochMillis: Long,
    val directoryRevision: String? = null,
    val commitState: PeerVerificationSnapshotCommitState =
        PeerVerificationSnapshotCommitState.PENDING_FINALIZATION
) {
    init {
        validateAccountId(
            value = peerAccountId,
            label = "Peer account id"
        )

        validateAccountId(
            value = localAccountId,
            label = "Local account id"
        )

        require(peerAccountId != localAccountId) {
            "Cannot create peer verification snapshot for local account"
        }

        require(localDeviceId > 0) {
            "Local verification device id must be positive"
        }

        requireSha256Fingerprint(
            localIdentityFingerprintSha256
        )

        require(remoteDevices.isNotEmpty()) {
            "Verified peer snapshot requires at least one remote device"
        }

        require(remoteDevices.size <= 64) {
            "Too many verified peer devices"
        }

        val remoteDeviceIds =
            remoteDevices.map { device ->
                device.deviceId
            }

        // Duplicates must be caught here because equal ids would still pass the sort check below,
        // e.g. ids [1, 1].
        require(remoteDeviceIds.distinct().size == remoteDevices.size) {
            "Verified peer device ids must be unique"
        }

        // Order is checked, not fixed, so callers must sort by deviceId first: ids [2, 5] pass,
        // but [5, 2] throw.
        require(remoteDevices == remoteDevices.sortedBy { it.deviceId }) {
            "Verified peer devices must be stored in canonical device-id order"
        }

        require(verifiedAtEpochMillis > 0) {
            "Verification timestamp must be positive"
        }

        directoryRevision?.let { revision ->
            require(revision.isNotBlank() && revision.length <= 256) {
                "Invalid directory revision"
            }

            require(revision.toByteArray(Charsets.UTF_8).size <= 1024) {
                "Directory revision is too large"
            }
        }
    }
}
