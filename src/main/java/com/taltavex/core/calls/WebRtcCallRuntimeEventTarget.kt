/*
 * Defines callbacks for WebRTC transport events on a call. Each generation-aware overload has a
 * default body that drops the transport session generation and calls the older overload.
 * Implementers therefore need only override the three generation-free abstract methods. A
 * disconnect is ignored by default.
 */
package com.taltavex.core.calls

internal interface WebRtcCallRuntimeEventTarget {
    suspend fun onLocalIceCandidate(callId: CallId, candidate: CallSignalBody.IceCandidate)

    suspend fun onLocalIceCandidate(
        callId: CallId,
        transportSessionGeneration: Long?,
        candidate: CallSignalBody.IceCandidate,
    ) {
        onLocalIceCandidate(callId, candidate)
    }

    suspend fun onTransportConnected(callId: CallId)

    suspend fun onTransportConnected(callId: CallId, transportSessionGeneration: Long?) {
        onTransportConnected(callId)
    }

    suspend fun onTransportDisconnected(callId: CallId, transportSessionGeneration: Long?) = Unit

    suspend fun onTransportFailed(callId: CallId, code: String)

    suspend fun onTransportFailed(
        callId: CallId,
        code: String,
        transportSessionGeneration: Long?,
    ) {
        onTransportFailed(callId, code)
    }
}
