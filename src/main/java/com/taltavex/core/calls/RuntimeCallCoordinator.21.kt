package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceBundleLookupResult
import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.concurrent.CancellationException

class RuntimeCallCoordinator(
    private val localAddress: MessagingDeviceAddress,
    private val directoryLookup: CallDirectoryLookup,
    private val trustGate: CallSetupTrustGate,
    private val turnCredentialSource: TurnCredentialSource,
    private val webRtcController: CallWebRtcController
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {
    // The safe* helpers rethrow cancellation and turn any other failure into a fallback result.
    private suspend fun safeDirectoryLookup(peerAccountId: String): RecipientDeviceBundleLookupResult =
        try {
            directoryLookup.load(peerAccountId)
        } catch (error: CancellationException) {
            // Keep this catch ahead of the Exception catch. CancellationException is itself an
            // Exception, so it would otherwise become a Failure and hide the cancel from the
            // calling coroutine.
            throw error
        } catch (_: Exception) {
            // The thrown error is dropped and only a fixed code is returned. Directory and trust
            // failures are marked non-retryable, while TURN and WebRTC failures are marked
            // retryable.
            RecipientDeviceBundleLookupResult.Failure("DIRECTORY_LOOKUP_FAILED", retryable = false)
        }

    private suspend fun safeTrustAuthorize(
        peerAccountId: String,
        ready: RecipientDeviceBundleLookupResult.Ready
    ): CallSetupTrustResult =
        try {
            // Devices and revision come from the same Ready result, so authorization sees one
            // consistent directory snapshot.
            trustGate.authorize(peerAccountId, ready.devices, ready.directoryRevision)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // A throwing trust gate rejects the call rather than letting setup go on unchecked.
            CallSetupTrustResult.Rejected(
                reason = "TRUST_AUTHORIZATION_FAILED",
                retryable = false
            )
        }

    private suspend fun safeAcquireTurn(callId: String): TurnCredentialAcquireResult =
        try {
            turnCredentialSource.acquire(callId, localAddress)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            TurnCredentialAcquireResult.Failed("TURN_CREDENTIAL_ACQUIRE_FAILED", retryable = true)
        }

    private suspend fun safeCreateOffer(
        callId: String,
        mediaMode: CallMediaMode,
        lease: TurnCredentialLease
    ): WebRtcOutgoingOfferResult =
        try {
            webRtcController.createOutgoingOffer(callId, mediaMode, lease)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            WebRtcOutgoingOfferResult.Failed("WEBRTC_OFFER_FAILED", retryable = true)
        }

    private suspend fun safeApplyIncomingOffer(
        callId: String,
        mediaMode: CallMediaMode,
        sessionDescription: String,
        lease: TurnCredentialLease
    ): IncomingWebRtcOfferResult =
        try {
            webRtcController.applyRemoteOffer(callId, mediaMode, sessionDescription, lease)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            IncomingWebRtcOfferResult.Failed("WEBRTC_INCOMING_OFFER_FAILED", retryable = true)
        }

    private suspend fun safeCreateIncomingAnswer(callId: String): WebRtcIncomingAnswerResult =
        try {
            webRtcController.createIncomingAnswer(callId)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            WebRtcIncomingAnswerResult.Failed("WEBRTC_INCOMING_ANSWER_FAILED", retryable = true)
        }
}
