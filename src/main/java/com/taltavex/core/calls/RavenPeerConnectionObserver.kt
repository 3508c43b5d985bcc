/*
 * Bridges WebRTC peer-connection callbacks into the call layer. Local ICE candidates go to the ICE
 * sink as CallSignalBody.IceCandidate, and a few connection states are mapped to
 * WebRtcCallTransportEvent values for the transport sink. Every forwarded item is tagged with the
 * call id and transport session generation fixed at construction. Remote tracks are disabled as
 * they arrive, and the remaining callbacks do nothing.
 */
package com.taltavex.core.calls

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.IceCandidateErrorEvent
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver

/**
 * One instance serves one call and one session generation; it keeps no other state.
 */
internal class RavenPeerConnectionObserver(
    private val callId: CallId,
    private val transportSessionGeneration: Long,
    private val localIceSink: WebRtcLocalIceCandidateSink,
    private val transportEventSink: WebRtcCallTransportEventSink,
) : PeerConnection.Observer {
    override fun onIceCandidate(candidate: IceCandidate) {
        try {
            localIceSink.onLocalIceCandidate(
                callId,
                transportSessionGeneration,
                CallSignalBody.IceCandidate(
                    candidate.sdpMid,
                    candidate.sdpMLineIndex,
                    candidate.sdp,
                ),
            )
        } catch (e: Exception) {
            // Any Exception from building the signal body or from the sink is turned into a
            // transport failure instead of propagating out of the callback.
            transportEventSink.onTransportEvent(callId, transportSessionGeneration, WebRtcCallTransportEvent.Failed("WEBRTC_LOCAL_ICE_INVALID"))
        }
    }

    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
        val event =
            when (newState) {
                PeerConnection.PeerConnectionState.CONNECTED -> WebRtcCallTransportEvent.Connected
                PeerConnection.PeerConnectionState.DISCONNECTED -> WebRtcCallTransportEvent.Disconnected
                PeerConnection.PeerConnectionState.FAILED -> WebRtcCallTransportEvent.Failed("WEBRTC_TRANSPORT_FAILED")
                PeerConnection.PeerConnectionState.CLOSED -> WebRtcCallTransportEvent.Closed
                else -> null
            }
        // States such as NEW or CONNECTING map to null and are not forwarded.
        event?.let { transportEventSink.onTransportEvent(callId, transportSessionGeneration, it) }
    }

    // Incoming tracks are kept disabled here.
    override fun onAddTrack(
        receiver: RtpReceiver,
        mediaStreams: Array<out MediaStream>,
    ) {
        // runCatching discards any exception from reading or disabling the track, so such a
        // failure goes unreported.
        runCatching { receiver.track()?.setEnabled(false) }
    }

    override fun onTrack(transceiver: RtpTransceiver) {
        // The same disabling is applied through the transceiver's receiver, so a track seen by
        // both callbacks is simply disabled twice.
        runCatching { transceiver.receiver.track()?.setEnabled(false) }
    }

    /**
     * These callbacks are required by PeerConnection.Observer but forward nothing.
     */
    override fun onSignalingChange(newState: PeerConnection.SignalingState) = Unit

    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) = Unit

    override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit

    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) = Unit

    override fun onIceCandidateError(event: IceCandidateErrorEvent) = Unit

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit

    override fun onAddStream(stream: MediaStream) = Unit

    override fun onRemoveStream(stream: MediaStream) = Unit

    override fun onDataChannel(dataChannel: DataChannel) = Unit

    override fun onRenegotiationNeeded() = Unit
}
