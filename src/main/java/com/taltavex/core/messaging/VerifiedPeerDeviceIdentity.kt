/*
 * Pairs a peer device id with a checked SHA-256 identity fingerprint.
 */
package com.taltavex.core.messaging

data class VerifiedPeerDeviceIdentity(
    val deviceId: Int,
    val identityFingerprintSha256: String
) {
    init {
        // A device id of zero or below throws IllegalArgumentException.
        require(deviceId > 0) { "Verified peer device id must be positive" }
        requireSha256Fingerprint(identityFingerprintSha256)
    }
}
