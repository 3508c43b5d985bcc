/*
 * Forwards a Connected event's call id and transport session generation to the bridge target.
 */
package com.taltavex.core.calls

internal suspend fun dispatchTransportConnected(
    bridge: SerializedWebRtcRuntimeBridge,
    event: SerializedWebRtcRuntimeBridge.Event,
) {
    // Any other Event subtype throws ClassCastException here.
    val connected = event as SerializedWebRtcRuntimeBridge.Event.Connected
    bridge.target.onTransportConnected(
        callId = connected.callId,
        transportSessionGeneration = connected.transportSessionGeneration,
    )
}
