/*
 * Captures a SHA-256 fingerprint of a peer account and its device set (device ids and identity
 * keys), so matches can later tell whether a freshly fetched set is the same one. The peer id must
 * not be blank. The list must be non-empty, belong entirely to that account, and have unique
 * ascending device ids. Otherwise require throws IllegalArgumentException from capture or matches.
 */
package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceKeyBundle
import java.security.MessageDigest

class CallPeerDeviceSetBinding private constructor(
    private val fingerprint: ByteArray
) {
    fun matches(peerAccountId: String, devices: List<RecipientDeviceKeyBundle>): Boolean {
        val candidate = computeFingerprint(peerAccountId, devices)
        return try {
            MessageDigest.isEqual(fingerprint, candidate)
        } finally {
            // The candidate is zeroed even if the comparison throws; the stored fingerprint is
            // kept.
            candidate.fill(0)
        }
    }

    companion object {
        fun capture(
            peerAccountId: String,
            devices: List<RecipientDeviceKeyBundle>
        ): CallPeerDeviceSetBinding = CallPeerDeviceSetBinding(
            computeFingerprint(peerAccountId, devices)
        )

        private fun computeFingerprint(
            peerAccountId: String,
            devices: List<RecipientDeviceKeyBundle>
        ): ByteArray {
            require(peerAccountId.isNotBlank()) {
                "Peer account id is required for call binding"
            }
            require(devices.isNotEmpty()) {
                "Peer device set is required for call binding"
            }
            require(devices.all { it.address.accountId.value == peerAccountId }) {
                "Call binding device account mismatch"
            }
            val ids = devices.map { it.address.deviceId }
            require(ids.distinct().size == ids.size) {
                "Call binding device ids must be unique"
            }
            // Unsorted input is rejected, not reordered: ids [1, 3, 2] fail even though the set is
            // valid.
            require(ids == ids.sorted()) {
                "Call binding device set must be canonical"
            }
            val digest = MessageDigest.getInstance("SHA-256")
            // A fixed label opens every digest, keeping these fingerprints distinct from other
            // SHA-256 uses of the same fields.
            updateField(digest, "RAVEN_CALL_PEER_BINDING_V1".encodeToByteArray())
            updateField(digest, peerAccountId.encodeToByteArray())
            devices.forEach { device ->
                updateField(digest, device.address.deviceId.toString().encodeToByteArray())
                updateField(digest, device.bundle.identityKey)
            }
            return digest.digest()
        }

        // Each field is prefixed with its big-endian 32-bit length.
        private fun updateField(digest: MessageDigest, value: ByteArray) {
            // Length prefixes keep field boundaries unambiguous, so "ab"+"c" hashes differently
            // from "a"+"bc"; a 26-byte field starts 00 00 00 1A.
            digest.update((value.size ushr 24).toByte())
            digest.update((value.size ushr 16).toByte())
            digest.update((value.size ushr 8).toByte())
            digest.update(value.size.toByte())
            digest.update(value)
        }
    }
}
