/*
 * Drives per-call WebRTC negotiation: outgoing offers, incoming answers, remote offers and
 * answers, remote ICE candidates, and closing a call.
 */
package com.taltavex.core.calls

interface CallWebRtcController {
    /**
     * Needs a TURN credential lease, as applyRemoteOffer does too.
     */
    suspend fun createOutgoingOffer(
        callId: CallId,
        mediaMode: CallMediaMode,
        turnCredentialLease: TurnCredentialLease,
    ): WebRtcOutgoingOfferResult

    /**
     * The defaults for incoming answers, remote offers and remote ICE return a non-retryable
     * Failed result with an UNSUPPORTED code, so an implementation overrides only what it
     * supports.
     */
    suspend fun createIncomingAnswer(callId: CallId): WebRtcIncomingAnswerResult =
        WebRtcIncomingAnswerResult.Failed(
            code = "WEBRTC_INCOMING_ANSWER_UNSUPPORTED",
            retryable = false,
        )

    suspend fun applyRemoteAnswer(
        callId: CallId,
        sessionDescription: String,
    ): WebRtcRemoteAnswerResult

    suspend fun applyRemoteOffer(
        callId: CallId,
        mediaMode: CallMediaMode,
        sessionDescription: String,
        turnCredentialLease: TurnCredentialLease,
    ): IncomingWebRtcOfferResult =
        IncomingWebRtcOfferResult.Failed(
            code = "WEBRTC_INCOMING_OFFER_UNSUPPORTED",
            retryable = false,
        )

    suspend fun addRemoteIceCandidate(
        callId: CallId,
        candidate: CallSignalBody.IceCandidate,
    ): WebRtcRemoteIceResult = WebRtcRemoteIceResult.Failed(
        code = "WEBRTC_REMOTE_ICE_UNSUPPORTED",
        retryable = false,
    )

    suspend fun close(callId: CallId)
}
