/*
 * A local ICE candidate sink that drops every candidate it receives.
 */
package com.taltavex.core.calls

internal object LocalIceCandidateNoOpSink : WebRtcLocalIceCandidateSink {
    override fun onLocalIceCandidate(callId: CallId, candidate: CallSignalBody.IceCandidate) = Unit
}
