package com.taltavex.core.identity

import java.security.MessageDigest

/** Calculates the SHA-256 fingerprint of one complete device-binding SPKI value. */
object DeviceBindingPublicKeyFingerprint {

    /**
     * Digests the given public-key bytes and returns the lowercase hex digest.
     * The temporary digest is zeroized afterwards.
     */
    fun sha256Hex(publicKeySpki: ByteArray): String {
        // An empty key is rejected rather than given the digest of zero bytes.
        require(publicKeySpki.isNotEmpty()) { "Device-binding public key must not be empty" }
        val digest = MessageDigest.getInstance("SHA-256").digest(publicKeySpki)
        return try {
            buildString(digest.size * 2) {
                digest.forEach { byte ->
                    append(HEX[(byte.toInt() ushr 4) and 0x0F])
                    append(HEX[byte.toInt() and 0x0F])
                }
            }
        } finally {
            digest.fill(0)
        }
    }

    private const val HEX = "0123456789abcdef"
}
