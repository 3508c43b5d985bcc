/*
 * Manages end-to-end media encryption for one call through a WebRTC shared-key FrameCryptor
 * provider built when the session is created. Keys go into that provider. attachAndEnable asks the
 * call controller to create and enable cryptors, then keeps the returned tracks, cryptors and
 * presentation lease until close releases them. All state sits behind the object's monitor, but
 * the controller call runs outside it, so close can happen while attach is in flight.
 */
package com.taltavex.core.calls

import org.webrtc.FrameCryptor
import org.webrtc.FrameCryptorFactory
import org.webrtc.FrameCryptorKeyDerivationAlgorithm
import org.webrtc.FrameCryptorKeyProvider
import org.webrtc.MediaStreamTrack

internal class RealM150FrameCryptorNativeSession(
    private val webRtcController: AndroidWebRtcCallController,
    private val callId: CallId
) : M150FrameCryptorNativeSession {
    /**
     * Cryptors this session owns after a successful attach.
     */
    private val cryptors = mutableListOf<FrameCryptor>()
    private val mediaTracks = mutableListOf<MediaStreamTrack>()

    // Shared-key provider salted per call; the salt is wiped once the provider exists.
    private val provider: FrameCryptorKeyProvider = run {
        val salt = ravenFrameCryptorSalt(callId)
        try {
            val createdProvider = FrameCryptorFactory.createFrameCryptorKeyProvider(
                /* sharedKey = */ true,
                /* ratchetSalt = */ salt,
                /* ratchetWindowSize = */ 0,
                /* uncryptedMagicBytes = */
                byteArrayOf(),
                /* failureTolerance = */ 0,
                /* keyRingSize = */ 1,
                /* discardFrameWhenCryptorNotReady = */ true,
                /* keyDerivationAlgorithm = */ FrameCryptorKeyDerivationAlgorithm.HKDF
            )
            checkNotNull(createdProvider) { "FrameCryptor key provider creation failed" }
            createdProvider
        } finally {
            // The finally block wipes the salt even when the factory throws or returns null.
            salt.fill(0)
        }
    }
    /**
     * Once true, later attachAndEnable calls return Ready without calling the controller again.
     */
    private var attached = false
    private var closed = false
    private var presentationLease: AutoCloseable? = null

    @Synchronized
    override fun installSharedKey(key: ByteArray): Boolean {
        check(!closed) { "FrameCryptor native session is closed" }
        // Keys of any other length fail with IllegalArgumentException before reaching the
        // provider.
        require(key.size == CallMediaKey.KEY_BYTES) { "Invalid media key size" }
        // Index 0 is the only slot, since the key ring size is 1.
        return provider.setSharedKey(KEY_INDEX, key)
    }

    override suspend fun attachAndEnable(): FrameCryptorBackendActivationResult {
        synchronized(this) {
            check(!closed) { "FrameCryptor native session is closed" }
            if (attached) return FrameCryptorBackendActivationResult.Ready
        }
        // The lock is released here, so close may run while this call is suspended.
        val result = webRtcController.createAndEnableFrameCryptors(
            callId,
            provider,
            PARTICIPANT_ID
        )
        return when (result) {
            is AndroidFrameCryptorAttachResult.Ready -> synchronized(this) {
                // Closed meanwhile: the session takes no ownership, releases the fresh lease,
                // tracks and cryptors, and returns a non-retryable failure.
                if (closed) {
                    runCatching { result.presentationLease?.close() }
                    result.mediaTracks.forEach(::safeDisableTrack)
                    result.cryptors.forEach(::safeDisableDispose)
                    return FrameCryptorBackendActivationResult.Failed(
                        "MEDIA_E2EE_FRAMECRYPTOR_CLOSED",
                        retryable = false
                    )
                }
                presentationLease = result.presentationLease
                mediaTracks.addAll(result.mediaTracks)
                cryptors.addAll(result.cryptors)
                attached = true
                FrameCryptorBackendActivationResult.Ready
            }
            is AndroidFrameCryptorAttachResult.Failed -> {
                // attached stays false, so a later call asks the controller again.
                FrameCryptorBackendActivationResult.Failed(result.code, result.retryable)
            }
        }
    }

    @Synchronized
    override fun close() {
        // A repeated close does nothing.
        if (closed) return
        closed = true
        attached = false
        runCatching { presentationLease?.close() }
        presentationLease = null
        mediaTracks.forEach(::safeDisableTrack)
        mediaTracks.clear()
        // Cryptors are disposed in reverse creation order.
        cryptors.asReversed().forEach(::safeDisableDispose)
        cryptors.clear()
        runCatching { provider.dispose() }
    }

    private companion object {
        const val KEY_INDEX = 0
        const val PARTICIPANT_ID = "raven-peer"
    }
}
