/*
 * Forwards a Disconnected event's call id and transport session generation to the bridge target.
 */
package com.taltavex.core.calls

internal suspend fun dispatchTransportDisconnected(
    bridge: SerializedWebRtcRuntimeBridge,
    event: SerializedWebRtcRuntimeBridge.Event,
) {
    // Any other Event subtype throws ClassCastException here.
    val disconnected = event as SerializedWebRtcRuntimeBridge.Event.Disconnected
    bridge.target.onTransportDisconnected(
        callId = disconnected.callId,
        transportSessionGeneration = disconnected.transportSessionGeneration,
    )
}
