/*
 * Builds the peer-connection configuration from a TURN credential lease: a single ICE server made
 * from the lease's URLs, username and strictly decoded password, with relay-only ICE, max
 * bundling, required RTCP multiplexing, continual gathering and Unified Plan SDP.
 */
package com.taltavex.core.calls

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

import org.webrtc.PeerConnection

object RavenWebRtcConfigurationFactory {
    fun create(lease: TurnCredentialLease): PeerConnection.RTCConfiguration {
        val iceServer =
            lease.withPassword {
                // Strict decoding throws CharacterCodingException on malformed or unmappable bytes
                // instead of substituting replacement characters, and that exception leaves create
                // without a configuration.
                val password = decodeStrictUtf8(it)
                PeerConnection.IceServer
                    .builder(lease.urls)
                    .setUsername(lease.username)
                    .setPassword(password)
                    .setTlsCertPolicy(PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_SECURE)
                    .createIceServer()
            }
        return PeerConnection.RTCConfiguration(listOf(iceServer)).apply {
            // RELAY limits ICE to TURN relay candidates, so only the lease's server can carry
            // media.
            iceTransportsType = PeerConnection.IceTransportsType.RELAY
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            // GATHER_CONTINUALLY keeps gathering candidates after the initial round, for example
            // when networks change.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
    }

    private fun decodeStrictUtf8(value: ByteArray): String =
        Charsets.UTF_8
            .newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(value))
            .toString()
}
