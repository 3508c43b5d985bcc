/*
 * Builds per-device verification challenges for a peer account's current device set and checks
 * scanned QR payloads against them. prepare validates the local address, peer id and device list,
 * then derives one safety number and QR payload per peer device. confirmExactSet rebuilds that
 * challenge from the same inputs and accepts only a scan set that matches it exactly. On success
 * it records SHA-256 fingerprints of the local identity key and of each peer's identity key, with
 * a time taken from the injected clock. Broken rules surface as IllegalArgumentException from
 * prepare and as Rejected codes from confirmExactSet.
 */
package com.taltavex.core.messaging

import com.taltavex.core.network.RecipientDeviceKeyBundle
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.RavenDeviceVerification
import java.security.MessageDigest

/**
 * The clock is a constructor parameter, so callers can fix the verification time; a reading of
 * zero or below is rejected later.
 */
class PeerVerificationEvidenceValidator(
    private val nowEpochMillis: () -> Long = System::currentTimeMillis
) {
    /** Build unambiguous visual/QR challenges for the exact current ACTIVE peer set. */
    fun prepare(
        localAddress: MessagingDeviceAddress,
        localIdentityPublicKey: ByteArray,
        peerAccountId: String,
        activeDevices: List<RecipientDeviceKeyBundle>,
        directoryRevision: String?
    ): PeerVerificationChallenge {
        // Validation runs before any code is derived, so an invalid set throws
        // IllegalArgumentException and no challenge is computed.
        validateCurrentSet(localAddress, peerAccountId, activeDevices)
        // Challenges keep the input order, which validateCurrentSet has already required to be
        // ascending by device id.
        val devices = activeDevices.map { peer ->
            val code = RavenDeviceVerification.calculate(
                localAddress = localAddress,
                localIdentityPublicKey = localIdentityPublicKey,
                remoteAddress = peer.address,
                remoteIdentityPublicKey = peer.bundle.identityKey
            )
            PeerDeviceVerificationChallenge(
                deviceId = peer.address.deviceId,
                safetyNumber = code.display,
                qrPayload = code.qrPayload
            )
        }
        return PeerVerificationChallenge(peerAccountId, directoryRevision, devices)
    }

    /** Validate a safety-number comparison/QR scan covering every currently ACTIVE peer device. */
    fun confirmExactSet(
        localAddress: MessagingDeviceAddress,
        localIdentityPublicKey: ByteArray,
        peerAccountId: String,
        activeDevices: List<RecipientDeviceKeyBundle>,
        directoryRevision: String?,
        scannedQrPayloads: List<String>
    ): PeerVerificationEvidenceResult {
        // Recomputing the challenge ties the evidence to the devices passed in now; any rule
        // broken in validateCurrentSet becomes INVALID_VERIFICATION_BASIS instead of escaping as
        // an exception.
        val challenge = try {
            prepare(localAddress, localIdentityPublicKey, peerAccountId, activeDevices, directoryRevision)
        } catch (e: IllegalArgumentException) {
            return PeerVerificationEvidenceResult.Rejected("INVALID_VERIFICATION_BASIS")
        }
        // Each active device needs exactly one scan, so three devices with two payloads is
        // rejected here.
        if (scannedQrPayloads.size != challenge.devices.size) {
            return PeerVerificationEvidenceResult.Rejected("VERIFICATION_EVIDENCE_COUNT_MISMATCH")
        }
        // Duplicates must fail before the set comparison, because two copies of one payload would
        // collapse into a single set element.
        if (scannedQrPayloads.any(String::isBlank) || scannedQrPayloads.distinct().size != scannedQrPayloads.size) {
            return PeerVerificationEvidenceResult.Rejected("VERIFICATION_EVIDENCE_DUPLICATE_OR_EMPTY")
        }
        // Because the counts are equal and the scans are distinct, set equality means a one-to-one
        // match in any scan order.
        val expected = challenge.devices.map(PeerDeviceVerificationChallenge::qrPayload).toSet()
        if (scannedQrPayloads.toSet() != expected) {
            return PeerVerificationEvidenceResult.Rejected("VERIFICATION_EVIDENCE_MISMATCH")
        }

        val verifiedAt = nowEpochMillis()
        if (verifiedAt <= 0) return PeerVerificationEvidenceResult.Rejected("INVALID_VERIFICATION_TIME")
        // The snapshot stores hashes of the identity keys, not the raw keys, so a different key
        // for any device produces a different fingerprint.
        val localFingerprint = sha256Hex(localIdentityPublicKey)
        val verifiedDevices = activeDevices.map { peer ->
            VerifiedPeerDeviceIdentity(
                deviceId = peer.address.deviceId,
                identityFingerprintSha256 = sha256Hex(peer.bundle.identityKey)
            )
        }
        // Any IllegalArgumentException raised while building the snapshot is reported as a
        // rejection instead of being thrown.
        return try {
            PeerVerificationEvidenceResult.Confirmed(
                PeerVerificationSnapshot(
                    peerAccountId = peerAccountId,
                    localAccountId = localAddress.accountId.value,
                    localDeviceId = localAddress.deviceId,
                    localIdentityFingerprintSha256 = localFingerprint,
                    remoteDevices = verifiedDevices,
                    verifiedAtEpochMillis = verifiedAt,
                    directoryRevision = directoryRevision
                )
            )
        } catch (e: IllegalArgumentException) {
            PeerVerificationEvidenceResult.Rejected("INVALID_VERIFICATION_SNAPSHOT")
        }
    }

    private fun validateCurrentSet(
        localAddress: MessagingDeviceAddress,
        peerAccountId: String,
        activeDevices: List<RecipientDeviceKeyBundle>
    ) {
        // A blank id fails, and so does one longer than 128 characters.
        require(peerAccountId.isNotBlank() && peerAccountId.length <= 128) {
            "Peer account id must be 1-128 characters"
        }
        require(peerAccountId != localAddress.accountId.value) { "Cannot verify the local account as a peer" }
        require(activeDevices.isNotEmpty()) { "Verification requires at least one ACTIVE peer device" }
        require(activeDevices.size <= 64) { "Too many ACTIVE peer devices" }
        require(activeDevices.all { it.address.accountId.value == peerAccountId }) {
            "Verification device account mismatch"
        }
        require(activeDevices.map { it.address.deviceId }.distinct().size == activeDevices.size) {
            "Duplicate ACTIVE peer device"
        }
        // The list must already be in order, since it is not sorted here: device ids 1, 3, 2 give
        // a sorted copy that differs, so the call fails.
        require(activeDevices == activeDevices.sortedBy { it.address.deviceId }) {
            "ACTIVE peer devices must be in canonical device-id order"
        }
    }

    private fun sha256Hex(value: ByteArray): String {
        // An empty key fails before any hashing.
        require(value.isNotEmpty()) { "Identity public key must not be empty" }
        val digest = MessageDigest.getInstance("SHA-256").digest(value)
        return try {
            // Each byte produces two characters, so a 32-byte SHA-256 digest yields 64 lowercase
            // hex characters.
            buildString(digest.size * 2) {
                digest.forEach { byte ->
                    val unsigned = byte.toInt() and 0xff
                    append(HEX[unsigned ushr 4])
                    append(HEX[unsigned and 0x0f])
                }
            }
        } finally {
            // The digest bytes are cleared once the string is built, even if building it throws.
            digest.fill(0)
        }
    }

    /**
     * Lookup table indexed by a 4-bit value from 0 to 15.
     */
    private companion object { const val HEX = "0123456789abcdef" }
}
