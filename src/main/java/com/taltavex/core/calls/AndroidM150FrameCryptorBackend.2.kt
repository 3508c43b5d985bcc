package com.taltavex.core.calls

import java.security.MessageDigest

import org.webrtc.FrameCryptor
import org.webrtc.MediaStreamTrack

private const val FRAMECRYPTOR_SALT_DOMAIN = "RAVEN_FRAMECRYPTOR_HKDF_V1:"

/**
 * True when production approval is set; otherwise both debug and localAcceptance must hold, so
 * debug alone returns false.
 */
fun frameCryptorArtifactAuthorized(
    productionApproved: Boolean,
    debug: Boolean,
    localAcceptance: Boolean
): Boolean = productionApproved || (debug && localAcceptance)

// Per-call salt: SHA-256 over the domain-separated call id.
fun ravenFrameCryptorSalt(callId: CallId): ByteArray {
    // SHA-256 output is always 32 bytes, whatever the call id length, and one call id always
    // yields the same salt.
    return MessageDigest.getInstance("SHA-256")
        .digest("$FRAMECRYPTOR_SALT_DOMAIN${callId.value}".encodeToByteArray())
}

/**
 * Any exception from setEnabled is swallowed, so teardown continues.
 */
private fun safeDisableTrack(track: MediaStreamTrack) {
    runCatching { track.setEnabled(false) }
}

/**
 * Disable runs before dispose, each guarded separately, so a failing disable still lets dispose
 * run.
 */
private fun safeDisableDispose(cryptor: FrameCryptor) {
    runCatching { cryptor.setEnabled(false) }
    runCatching { cryptor.dispose() }
}
