package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceKeyBundle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RuntimeCallCoordinator(
    private val webRtcController: CallWebRtcController,
    private val mediaE2eeController: CallMediaE2eeController
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {
    private val mutex = Mutex()
    private var state = CallState()
    private var lifecycleToken: Any? = null

    private suspend fun safeAddRemoteIce(callId: CallId, candidate: CallSignalBody.IceCandidate): WebRtcRemoteIceResult = try {
        webRtcController.addRemoteIceCandidate(callId, candidate)
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so it still stops the coroutine instead of turning into a
        // Failed result; any other exception is reported as a result.
        throw cancelled
    } catch (e: Exception) {
        WebRtcRemoteIceResult.Failed("WEBRTC_REMOTE_ICE_FAILED", true)
    }

    private suspend fun safePrepareMediaE2ee(
        callId: CallId,
        peerAccountId: String,
        exactPeerDevices: List<RecipientDeviceKeyBundle>,
        trustLevel: CallPeerTrustLevel
    ): MediaE2eePrepareResult = try {
        mediaE2eeController.prepare(callId, peerAccountId, exactPeerDevices, trustLevel)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        MediaE2eePrepareResult.Failed("MEDIA_E2EE_PREPARE_FAILED", false)
    }

    private suspend fun safeActivateMediaE2ee(callId: CallId): MediaE2eeActivationResult = try {
        mediaE2eeController.activateAfterTransportConnected(callId)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        MediaE2eeActivationResult.Failed("MEDIA_E2EE_ACTIVATION_FAILED")
    }

    // A prepared call is current while its lifecycle token is still held and the call is active.
    private fun isPreparedCallCurrent(callId: CallId, token: Any): Boolean = lifecycleToken === token &&
        state.callId == callId &&
        state.phase != CallPhase.IDLE &&
        state.phase != CallPhase.TERMINATED
    /**
     * The token check runs under the mutex, so a caller holding an old token cannot end a call
     * that a newer lifecycle has since replaced.
     */
    private suspend fun cancelPreparedCall(callId: CallId, token: Any) = mutex.withLock {
        if (isPreparedCallCurrent(callId, token)) {
            // NonCancellable keeps the termination from being abandoned partway when the calling
            // coroutine is already cancelled.
            withContext(NonCancellable) {
                terminateAndCleanup(callId, CallEvent.TransportFailed(callId, null))
                Unit
            }
        }
    }

}
