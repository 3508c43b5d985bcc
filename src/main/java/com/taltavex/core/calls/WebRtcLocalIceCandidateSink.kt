/*
 * Receives local ICE candidates per call. By default, the overload that takes a generation ignores
 * it and calls the two-argument method.
 */
package com.taltavex.core.calls

fun interface WebRtcLocalIceCandidateSink {
    fun onLocalIceCandidate(
        callId: CallId,
        candidate: CallSignalBody.IceCandidate,
    )

    fun onLocalIceCandidate(
        callId: CallId,
        transportSessionGeneration: Long,
        candidate: CallSignalBody.IceCandidate,
    ) {
        onLocalIceCandidate(
            callId = callId,
            candidate = candidate,
        )
    }
}
