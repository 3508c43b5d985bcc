package com.taltavex.core.calls

internal interface WebRtcCallRuntimeEventTarget {
    suspend fun onLocalIceCandidate(callId: String, candidate: CallSignalBody.IceCandidate)

    /**
     * The generation-aware overloads fall back to the older methods and drop the generation.
     * Implementers must override them to act on it.
     */
    suspend fun onLocalIceCandidate(
        callId: String,
        transportSessionGeneration: Long?,
        candidate: CallSignalBody.IceCandidate,
    ) {
        onLocalIceCandidate(callId, candidate)
    }

    suspend fun onTransportConnected(callId: String)

    suspend fun onTransportConnected(callId: String, transportSessionGeneration: Long?) {
        onTransportConnected(callId)
    }

    /**
     * Disconnects are ignored unless overridden. There is no older overload for this event to fall
     * back to.
     */
    suspend fun onTransportDisconnected(callId: String, transportSessionGeneration: Long?) = Unit

    suspend fun onTransportFailed(callId: String, code: String)

    suspend fun onTransportFailed(
        callId: String,
        code: String,
        transportSessionGeneration: Long?,
    ) {
        onTransportFailed(callId, code)
    }
}
