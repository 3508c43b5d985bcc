/*
 * Builds a frame-cryptor backend for one call after rejecting a blank peer account id. Each
 * backend gets the logging guard and a new native session bound to this controller and the call
 * id.
 */
package com.taltavex.core.calls

class AndroidM150FrameCryptorBackendFactory(
    private val webRtcController: AndroidWebRtcCallController,
    private val loggingGuard: WebRtcSensitiveLoggingGuard = BuildAuthorizedM150FrameCryptorSecurityGuard
) : CallFrameCryptorBackendFactory {
    override fun create(callId: CallId, peerAccountId: String): CallFrameCryptorBackend {
        require(peerAccountId.isNotBlank()) { "FrameCryptor peer account is invalid" }
        return AndroidM150FrameCryptorBackend(
            callId = callId,
            loggingGuard = loggingGuard,
            nativeSession = RealM150FrameCryptorNativeSession(
                webRtcController = webRtcController,
                callId = callId
            )
        )
    }
}
