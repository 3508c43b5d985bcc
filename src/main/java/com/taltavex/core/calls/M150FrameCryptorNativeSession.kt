package com.taltavex.core.calls

/**
 * Native frame-cryptor session that can be attached, enabled and given a shared key.
 */
internal interface M150FrameCryptorNativeSession :
    AutoCloseable {
    /**
     * Suspends; the session is AutoCloseable, so its owner must close it.
     */
    suspend fun attachAndEnable(): FrameCryptorBackendActivationResult

    fun installSharedKey(key: ByteArray): Boolean
}
