/*
 * Guards a native FrameCryptor session for one call. A key of the expected size is installed once
 * and remembered only as a SHA-256 digest, and encryption can be enabled only after that install.
 * Close wipes the digest and closes the session. State is shared under the object's lock, but the
 * native attach runs outside it, so a close during an attach turns its Ready into a CLOSED
 * failure. Top-level helpers cover artifact authorization, per-call salt derivation and
 * failure-tolerant disabling of tracks and cryptors.
 */
package com.taltavex.core.calls

import java.security.MessageDigest
import org.webrtc.FrameCryptor
import org.webrtc.MediaStreamTrack

@Suppress("DEPRECATION")
internal class AndroidM150FrameCryptorBackend internal constructor(
    private val callId: CallId,
    private val loggingGuard: WebRtcSensitiveLoggingGuard,
    private val nativeSession: M150FrameCryptorNativeSession,
) : CallFrameCryptorBackend {
    private var installedKeyDigest: ByteArray? = null
    private var active = false
    private var closed = false

    @Synchronized
    override fun installKey(key: ByteArray): Boolean {
        if (closed || active) return false
        if (key.size != CallMediaKey.KEY_BYTES) return false
        val digest = MessageDigest.getInstance("SHA-256").digest(key)
        try {
            // A repeat install never reaches the native session: it succeeds only when the new
            // key's digest matches, compared with MessageDigest.isEqual.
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
            // The local digest is zeroed on every exit; only a copy is kept.
            digest.fill(0)
        }
    }

    override suspend fun attachAndEnable(): FrameCryptorBackendActivationResult {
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
        // The native attach runs without holding the lock; a native exception becomes a
        // non-retryable attach failure.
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
                // A close that landed during the attach wins: the result becomes a CLOSED failure
                // and active stays false.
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
        // Native close failures are swallowed, after state has already been cleared.
        runCatching { nativeSession.close() }
    }

    override fun toString(): String = "AndroidM150FrameCryptorBackend(callId=redacted)"
}

private const val FRAMECRYPTOR_SALT_DOMAIN = "RAVEN_FRAMECRYPTOR_HKDF_V1:"

/**
 * Production approval alone suffices; otherwise debug and local acceptance must both be true.
 */
fun frameCryptorArtifactAuthorized(
    productionApproved: Boolean,
    debug: Boolean,
    localAcceptance: Boolean
): Boolean = productionApproved || (debug && localAcceptance)

// Per-call salt: SHA-256 over the domain-separated call id.
fun ravenFrameCryptorSalt(callId: CallId): ByteArray {
    return MessageDigest.getInstance("SHA-256")
        .digest("$FRAMECRYPTOR_SALT_DOMAIN${callId.value}".encodeToByteArray())
}

/**
 * Failures are swallowed so teardown can proceed.
 */
internal fun safeDisableTrack(track: MediaStreamTrack) {
    runCatching { track.setEnabled(false) }
}

internal fun safeDisableDispose(cryptor: FrameCryptor) {
    runCatching { cryptor.setEnabled(false) }
    // Dispose is still attempted when disabling throws.
    runCatching { cryptor.dispose() }
}
