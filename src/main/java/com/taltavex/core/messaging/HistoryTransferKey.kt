/*
 * Holds a 32-byte AES key that callers reach only through useCopy, which hands the block a fresh
 * copy and zeroes it when the block returns or throws. close zeroes and drops the stored bytes,
 * after which useCopy fails with TRANSFER_KEY_CLOSED. Both are synchronized, so a close cannot
 * interleave with a copy.
 */
package com.taltavex.core.messaging

import java.io.Closeable
import java.security.SecureRandom

/** A transfer key; plaintext access is limited to a scoped zeroized copy. */
class HistoryTransferKey private constructor(
    private var bytes: ByteArray?,
) : Closeable {
    companion object {
        fun random(): HistoryTransferKey {
            val value = ByteArray(32)
            SecureRandom().nextBytes(value)
            return HistoryTransferKey(value)
        }

        fun fromBytes(bytes: ByteArray): HistoryTransferKey {
            require(bytes.size == 32) { "TRANSFER_KEY_INVALID" }
            // Copying means the caller keeps ownership of its array and may wipe it without
            // affecting this key.
            return HistoryTransferKey(bytes.copyOf())
        }
    }

    @Synchronized
    fun <T> useCopy(block: (ByteArray) -> T): T {
        val current = bytes ?: error("TRANSFER_KEY_CLOSED")
        val copy = current.copyOf()
        return try {
            block(copy)
        } finally {
            copy.fill(0)
        }
    }

    @Synchronized
    override fun close() {
        bytes?.fill(0)
        bytes = null
    }

    override fun toString(): String = "HistoryTransferKey([REDACTED])"
}
