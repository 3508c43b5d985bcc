/*
 * Holds a requested lifetime and a one-view flag, derives a feature bitmask from them and produces
 * a SHA-256 commitment over a fixed framing of both.
 */
package com.taltavex.core.protocol

import java.security.MessageDigest

class EphemeralCapabilityPolicyRequest(
    val ttlMillis: Long,
    val oneView: Boolean
) {
    init {
        // Only 1 hour, 1 day or 7 days in milliseconds are allowed; any other value throws.
        require(ttlMillis in setOf(3_600_000L, 86_400_000L, 604_800_000L))
    }

    val requiredFeatures: Int
        get() = 1 or if (oneView) {
            2
        } else {
            0
        }

    /**
     * The same TTL and flag always produce the same 32-byte digest.
     */
    fun commitment(): ByteArray {
        val bytes = EphemeralMessageFrameCodec.write { stream ->
            EphemeralMessageFrameCodec.text(stream, "RAVEN_EPHEMERAL_REQUEST_V1", 64)
            stream.writeLong(ttlMillis)
            stream.writeBoolean(oneView)
        }
        return try {
            MessageDigest.getInstance("SHA-256").digest(bytes)
        } finally {
            bytes.fill(0)
        }
    }

    override fun toString(): String = "EphemeralCapabilityPolicyRequest([REDACTED])"
}
