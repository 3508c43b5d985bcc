/*
 * Holds exactly 32 key bytes, hands them to callers only as a temporary copy that is zeroed
 * afterwards, and zeroes and drops its own bytes on close.
 */
package com.taltavex.core.database

import java.security.SecureRandom

/** Owns the 256-bit SQLCipher key. Bytes are never retained in a string or exposed except for a copied mutable array. */
class SecretDatabaseKey private constructor(private var bytes: ByteArray?) : AutoCloseable {
    /**
     * Reports 0 once the key has been closed.
     */
    val size: Int get() = bytes?.size ?: 0

    /**
     * The copy is zeroed when block returns or throws, so block must not keep the array.
     */
    fun <T> useCopy(block: (ByteArray) -> T): T {
        val current = bytes ?: throw IllegalStateException("RAVEN database key has already been destroyed")
        val copy = current.copyOf()
        try {
            return block(copy)
        } finally {
            copy.fill(0)
        }
    }

    /**
     * Calling close again is harmless because bytes is already null.
     */
    override fun close() {
        bytes?.fill(0)
        bytes = null
    }

    override fun toString(): String = "SecretDatabaseKey(REDACTED)"

    companion object {
        const val KEY_BYTES = 32

        /**
         * Fills all 32 bytes from the supplied SecureRandom.
         */
        fun random(random: SecureRandom = SecureRandom()): SecretDatabaseKey {
            val generated = ByteArray(KEY_BYTES)
            random.nextBytes(generated)
            return SecretDatabaseKey(generated)
        }

        /**
         * Stores a copy, so the caller can wipe source afterwards without affecting this key.
         */
        fun fromBytes(source: ByteArray): SecretDatabaseKey {
            require(source.size == KEY_BYTES) { "RAVEN database key must contain exactly $KEY_BYTES bytes" }
            return SecretDatabaseKey(source.copyOf())
        }
    }
}
