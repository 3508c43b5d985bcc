package com.taltavex.core.calls

interface CallWebRtcController {
    suspend fun createOutgoingOffer(
        callId: String,
        mediaMode: CallMediaMode,
        turnCredentialLease: TurnCredentialLease,
    ): WebRtcOutgoingOfferResult

    /**
     * This default, like the remote offer one, fails non-retryably, so controllers that only place
     * outgoing calls need not implement the incoming side.
     */
    suspend fun createIncomingAnswer(callId: String): WebRtcIncomingAnswerResult =
        WebRtcIncomingAnswerResult.Failed(
            reasonCode = "WEBRTC_INCOMING_ANSWER_UNSUPPORTED",
            retryable = false,
        )

    suspend fun applyRemoteAnswer(
        callId: String,
        sessionDescription: String,
    ): WebRtcRemoteAnswerResult

    suspend fun applyRemoteOffer(
        callId: String,
        mediaMode: CallMediaMode,
        sessionDescription: String,
        turnCredentialLease: TurnCredentialLease,
    ): IncomingWebRtcOfferResult =
        IncomingWebRtcOfferResult.Failed(
            reasonCode = "WEBRTC_INCOMING_OFFER_UNSUPPORTED",
            retryable = false,
        )

    /**
     * Without an override, every remote ICE candidate fails non-retryably.
     */
    suspend fun addRemoteIceCandidate(
        callId: String,
        candidate: CallSignalBody.IceCandidate,
    ): WebRtcRemoteIceResult = WebRtcRemoteIceResult.Failed(
        reasonCode = "WEBRTC_REMOTE_ICE_UNSUPPORTED",
        retryable = false,
    )

    suspend fun close(callId: String)
}
