/*
 * Keeps a private copy of a 32-byte nonce and lends callers a temporary copy that is zeroed after
 * each use, and closing wipes the stored bytes.
 */
package com.taltavex.core.network

import java.io.Closeable

class OneViewClaimNonce(bytes: ByteArray) : Closeable {
    private var owned: ByteArray? = bytes.copyOf().also {
        require(it.size == 32)
    }

    @Synchronized
    fun <T> useCopy(block: (ByteArray) -> T): T {
        // Any call after close throws IllegalStateException.
        val value = owned ?: error("Claim nonce is closed")
        val copy = value.copyOf()
        return try {
            block(copy)
        } finally {
            copy.fill(0)
        }
    }

    @Synchronized
    override fun close() {
        owned?.fill(0)
        owned = null
    }

    override fun toString(): String = "OneViewClaimNonce([REDACTED])"
}
