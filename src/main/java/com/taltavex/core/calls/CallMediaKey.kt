package com.taltavex.core.calls

/**
 * A 256-bit media key. Callers only see short-lived copies of the key bytes, and the stored bytes
 * are zeroed on close.
 */
class CallMediaKey private constructor(key: ByteArray) : AutoCloseable {
    /**
     * This copy lets the caller zero its own array right after construction, as derive does.
     */
    private val keyBytes = key.copyOf()
    private var closed = false

    init {
        require(keyBytes.size == KEY_BYTES) { "Media key length is invalid" }
    }

    @Synchronized
    fun <T> withKey(block: (ByteArray) -> T): T {
        check(!closed) { "Media key is closed" }
        // The block gets a fresh copy that is zeroed afterwards, so it must not keep the array.
        val copy = keyBytes.copyOf()
        return try {
            block(copy)
        } finally {
            copy.fill(0)
        }
    }

    @Synchronized
    override fun close() {
        if (!closed) {
            keyBytes.fill(0)
            closed = true
        }
    }

    override fun toString(): String = "CallMediaKey(redacted)"

    companion object {
        const val KEY_BYTES = 32

        internal fun fromDerivedBytes(bytes: ByteArray): CallMediaKey =
            CallMediaKey(bytes)
    }
}
