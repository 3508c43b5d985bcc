/*
 * Builds a controller that reports local ICE and transport events through sinks.
 */
package com.taltavex.core.calls

fun interface CallWebRtcControllerFactory {
    fun create(
        localIceSink: WebRtcLocalIceCandidateSink,
        transportEventSink: WebRtcCallTransportEventSink,
    ): CallWebRtcController
}
