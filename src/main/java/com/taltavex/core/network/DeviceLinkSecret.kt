/*
 * Holds a 32-byte secret that is only handed out as a fresh copy, wiped after use, and converts to
 * and from the canonical Base64 form.
 */
package com.taltavex.core.network

import java.security.SecureRandom
import java.util.Base64

class DeviceLinkSecret private constructor(
    private val bytes: ByteArray,
) {
    /**
     * Each call gets its own copy, which is zeroed after action returns or throws, so action must
     * not keep the array.
     */
    fun <T> useCopy(action: (ByteArray) -> T): T {
        val copy = bytes.copyOf()
        try {
            return action(copy)
        } finally {
            copy.fill(0)
        }
    }

    internal fun canonicalBase64(): String = useCopy { Base64.getEncoder().encodeToString(it) }

    override fun toString(): String = "DeviceLinkSecret([REDACTED])"

    companion object {
        fun random(): DeviceLinkSecret {
            val bytes = ByteArray(32)
            return try {
                SecureRandom().nextBytes(bytes)
                // fromBytes copies again, so zeroing this buffer leaves the new secret intact.
                fromBytes(bytes)
            } finally {
                bytes.fill(0)
            }
        }

        internal fun fromBytes(bytes: ByteArray): DeviceLinkSecret {
            require(bytes.size == 32)
            return DeviceLinkSecret(bytes.copyOf())
        }

        internal fun fromCanonicalBase64(value: String): DeviceLinkSecret {
            // 32 bytes always encode to 44 Base64 characters, ending in one padding sign.
            require(value.length == 44)
            val bytes = Base64.getDecoder().decode(value)
            return try {
                // Only the canonical encoding of exactly 32 bytes is accepted
                require(bytes.size == 32 && Base64.getEncoder().encodeToString(bytes) == value)
                fromBytes(bytes)
            } finally {
                bytes.fill(0)
            }
        }
    }
}
