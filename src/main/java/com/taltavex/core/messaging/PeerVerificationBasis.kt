/*
 * Checks, at construction, the state a peer verification is bound to. The peer and local accounts
 * must differ, the local device id must be positive and the local fingerprint must be valid. The
 * remote list must hold 1 to 64 devices with unique ids in ascending order, and any directory
 * revision must be bounded.
 */
package com.taltavex.core.messaging

import java.nio.charset.StandardCharsets

internal data class PeerVerificationBasis(
    val peerAccountId: String,
    val localAccountId: String,
    val localDeviceId: Int,
    val localIdentityFingerprintSha256: String,
    val remoteDevices: List<VerifiedPeerDeviceIdentity>,
    val directoryRevision: String? = null
) {
    init {
        validateBasisAccountId(peerAccountId, "Peer account id")
        validateBasisAccountId(localAccountId, "Local account id")
        require(peerAccountId != localAccountId) { "Peer account must differ from local account" }
        require(localDeviceId > 0) { "Local device id must be positive" }
        requireBasisFingerprint(localIdentityFingerprintSha256)
        require(remoteDevices.isNotEmpty()) {
            "Current verification basis requires remote ACTIVE devices"
        }
        require(remoteDevices.size <= 64) { "Too many remote ACTIVE devices" }
        // Duplicates are found by comparing the distinct-id count with the list size, e.g. ids
        // 1,1,3 give 2 versus 3.
        require(remoteDevices.map(VerifiedPeerDeviceIdentity::deviceId).distinct().size == remoteDevices.size) {
            "Current remote device ids must be unique"
        }
        // An unsorted list is rejected rather than sorted, so bases covering the same devices
        // compare equal as data classes.
        require(remoteDevices == remoteDevices.sortedBy(VerifiedPeerDeviceIdentity::deviceId)) {
            "Current remote devices must use canonical device-id order"
        }
        // A null revision skips these checks.
        directoryRevision?.let { revision ->
            require(revision.isNotBlank() && revision.length <= 256) { "Invalid directory revision" }
            require(revision.toByteArray(StandardCharsets.UTF_8).size <= 1024) {
                "Directory revision is too large"
            }
        }
    }
}
