/*
 * Allows sensitive key installation only as frameCryptorArtifactAuthorized decides for fixed flags
 * and this build's DEBUG value.
 */
package com.taltavex.core.calls

internal object BuildAuthorizedM150FrameCryptorSecurityGuard : WebRtcSensitiveLoggingGuard {
    override fun allowSensitiveKeyInstallation(): Boolean =
        frameCryptorArtifactAuthorized(false, BuildConfig.DEBUG, true)
}
