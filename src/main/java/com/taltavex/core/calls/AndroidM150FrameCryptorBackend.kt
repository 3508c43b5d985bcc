package com.taltavex.core.calls

import java.security.MessageDigest

@Suppress("DEPRECATION")
internal class AndroidM150FrameCryptorBackend private constructor(
    private val callId: String,
    private val loggingGuard: WebRtcSensitiveLoggingGuard,
    private val nativeSession: M150FrameCryptorNativeSession,
) : CallFrameCryptorBackend {
    private var installedKeyDigest: ByteArray? = null
    private var active = false
    private var closed = false

    @Synchronized
    override fun installKey(key: ByteArray): Boolean {
        // Keys cannot change once the cryptor is active. A key must be exactly 32 bytes.
        if (closed || active) return false
        if (key.size != 32) return false
        // Only the SHA-256 digest is kept. This temporary copy is zeroed in finally on every path.
        val digest = MessageDigest.getInstance("SHA-256").digest(key)
        try {
            // After a key is installed, a repeat call only reports whether the same key was
            // offered (constant-time digest compare). It never replaces the key.
            installedKeyDigest?.let { return MessageDigest.isEqual(it, digest) }
            if (!loggingGuard.allowSensitiveKeyInstallation()) return false
            val installed = try {
                nativeSession.installSharedKey(key)
            } catch (_: Exception) {
                false
            }
            if (installed) {
                installedKeyDigest = digest.copyOf()
            }
            return installed
        } finally {
            digest.fill(0)
        }
    }

    override suspend fun attachAndEnable(): FrameCryptorBackendActivationResult {
        // The lock is not held across the native attach, so close() can run meanwhile. The second
        // check below turns that case into a CLOSED failure.
        synchronized(this) {
            if (closed) return FrameCryptorBackendActivationResult.Failed(
                code = "MEDIA_E2EE_FRAMECRYPTOR_CLOSED",
                retryable = false,
            )
            if (active) return FrameCryptorBackendActivationResult.Ready
            if (installedKeyDigest == null) return FrameCryptorBackendActivationResult.Failed(
                code = "MEDIA_E2EE_KEY_NOT_READY",
                retryable = false,
            )
        }
        val result = try {
            nativeSession.attachAndEnable()
        } catch (_: Exception) {
            FrameCryptorBackendActivationResult.Failed(
                code = "MEDIA_E2EE_FRAMECRYPTOR_ATTACH_FAILED",
                retryable = false,
            )
        }
        if (result == FrameCryptorBackendActivationResult.Ready) {
            synchronized(this) {
                if (closed) return FrameCryptorBackendActivationResult.Failed(
                    code = "MEDIA_E2EE_FRAMECRYPTOR_CLOSED",
                    retryable = false,
                )
                active = true
            }
        }
        return result
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        active = false
        installedKeyDigest?.fill(0)
        installedKeyDigest = null
        // Native close errors are swallowed. The closed flag makes repeat calls return early.
        runCatching { nativeSession.close() }
    }

    override fun toString(): String = "AndroidM150FrameCryptorBackend(callId=redacted)"
}
