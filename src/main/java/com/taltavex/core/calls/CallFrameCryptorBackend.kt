/*
 * A closeable backend that takes a key byte array and suspends while attaching and enabling.
 */
package com.taltavex.core.calls

interface CallFrameCryptorBackend : AutoCloseable {
    fun installKey(key: ByteArray): Boolean

    suspend fun attachAndEnable(): FrameCryptorBackendActivationResult
}
