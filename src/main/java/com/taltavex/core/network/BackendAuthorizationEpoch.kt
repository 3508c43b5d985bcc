/*
 * Holds a 32-byte authorization epoch that is compared in constant time with MessageDigest.isEqual
 * and only lent out as a temporary copy. fresh fills a random buffer and restore copies it, so the
 * scratch buffer can be zeroed. forStorage zeroes its copy after the block returns or throws, so
 * callers must not keep that array.
 */
package com.taltavex.core.network

import java.security.MessageDigest
import java.security.SecureRandom

class BackendAuthorizationEpoch private constructor(
    private val value: ByteArray,
) {
    fun matches(other: BackendAuthorizationEpoch): Boolean =
        MessageDigest.isEqual(value, other.value)

    fun <T> forStorage(block: (ByteArray) -> T): T {
        val stableValue = value.copyOf()
        return try {
            block(stableValue)
        } finally {
            stableValue.fill(0)
        }
    }

    override fun toString(): String = "BackendAuthorizationEpoch([REDACTED])"

    companion object {
        fun fresh(): BackendAuthorizationEpoch {
            val candidate = ByteArray(32)
            SecureRandom().nextBytes(candidate)
            return try {
                restore(candidate)
            } finally {
                candidate.fill(0)
            }
        }

        fun restore(bytes: ByteArray): BackendAuthorizationEpoch {
            check(bytes.size == 32) { "Unsupported local authorization epoch" }
            return BackendAuthorizationEpoch(bytes.copyOf())
        }
    }
}
