package com.taltavex.core.calls

internal fun interface WebRtcLocalIceCandidateSink {
    fun onLocalIceCandidate(
        callId: String,
        candidate: CallSignalBody.IceCandidate,
    )

    /**
     * The default ignores the generation and calls the two-argument overload; override this to
     * keep it.
     */
    fun onLocalIceCandidate(
        callId: String,
        transportSessionGeneration: Long,
        candidate: CallSignalBody.IceCandidate,
    ) {
        onLocalIceCandidate(
            callId = callId,
            candidate = candidate,
        )
    }
}
