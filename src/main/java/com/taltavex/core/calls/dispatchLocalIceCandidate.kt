/*
 * Forwards a LocalIce event's call id, transport session generation and candidate to the bridge
 * target.
 */
package com.taltavex.core.calls

internal suspend fun dispatchLocalIceCandidate(
    bridge: SerializedWebRtcRuntimeBridge,
    event: SerializedWebRtcRuntimeBridge.Event,
) {
    // Any other Event subtype throws ClassCastException here.
    val localIce = event as SerializedWebRtcRuntimeBridge.Event.LocalIce
    bridge.target.onLocalIceCandidate(
        callId = localIce.callId,
        transportSessionGeneration = localIce.transportSessionGeneration,
        candidate = localIce.candidate,
    )
}
