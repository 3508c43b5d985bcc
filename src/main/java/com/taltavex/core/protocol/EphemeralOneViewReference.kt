/*
 * Keeps a private copy of a 32-byte view secret and lends it out only as temporary copies that are
 * zeroed after use, until close wipes it; after close, useCopy and copyForOwner throw
 * IllegalStateException.
 */
package com.taltavex.core.protocol

import java.io.Closeable

class EphemeralOneViewReference(val viewId: String, secret: ByteArray) : Closeable {
    init {
        require(RavenEphemeralProtocol.isLogicalId(viewId) && secret.size == 32)
    }

    private var secret: ByteArray? = secret.copyOf()

    /**
     * Synchronized with close, so a copy is never taken from a half-wiped array.
     */
    @Synchronized
    fun <T> useCopy(block: (ByteArray) -> T): T {
        val source = secret ?: throw IllegalStateException("EPHEMERAL_VIEW_REFERENCE_CLOSED")
        val copy = source.copyOf()
        return try { block(copy) } finally { copy.fill(0) }
    }

    @Synchronized
    override fun close() {
        secret?.fill(0)
        secret = null
    }

    internal fun copyForOwner(): EphemeralOneViewReference = useCopy { EphemeralOneViewReference(viewId, it) }

    override fun toString(): String = "EphemeralOneViewReference([REDACTED])"
}
