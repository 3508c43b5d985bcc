/*
 * Routes WebRTC transport events for a live call into the runtime, choosing between
 * generation-checked and plain runtime calls. When an event carries a transport session
 * generation, the recovery watcher first maps it to a call generation; the event is dropped if
 * there is no watcher or no mapping. Events without a generation go straight to the runtime.
 * Rejected or failed ICE results, and rejected connect results, become a transport failure for the
 * same call.
 */
package com.taltavex.core.calls

internal class LiveCallWebRtcRuntimeEventTarget(
    private val runtime: AutomaticMediaKeyCallRuntime,
    private val transportRecoveryWatcher: CallTransportRecoveryWatcher?
) : WebRtcCallRuntimeEventTarget {
    override suspend fun onLocalIceCandidate(
        callId: CallId,
        transportSessionGeneration: Long?,
        candidate: CallSignalBody.IceCandidate
    ) {
        if (transportSessionGeneration == null) {
            onLocalIceCandidate(callId, candidate)
            return
        }
        // A candidate whose generation the watcher no longer maps to the call is dropped without
        // error, so it never reaches a newer session.
        val watcher = transportRecoveryWatcher ?: return
        val generation = watcher.currentCallGeneration(callId, transportSessionGeneration) ?: return
        when (val result = runtime.onLocalIceCandidateIfCurrent(callId, generation, candidate)) {
            CallIceRuntimeResult.Applied,
            CallIceRuntimeResult.Buffered -> Unit
            is CallIceRuntimeResult.Rejected,
            is CallIceRuntimeResult.Failed -> runtime.transportFailedIfCurrent(callId, generation)
        }
    }

    override suspend fun onLocalIceCandidate(callId: CallId, candidate: CallSignalBody.IceCandidate) {
        when (val result = runtime.onLocalIceCandidate(callId, candidate)) {
            CallIceRuntimeResult.Applied,
            CallIceRuntimeResult.Buffered -> Unit
            is CallIceRuntimeResult.Rejected,
            is CallIceRuntimeResult.Failed -> failLiveCallTransport(callId)
        }
    }

    override suspend fun onTransportConnected(callId: CallId) {
        onTransportConnected(callId, null)
    }

    override suspend fun onTransportConnected(callId: CallId, transportSessionGeneration: Long?) {
        if (transportSessionGeneration != null) {
            val watcher = transportRecoveryWatcher ?: return
            val generation = watcher.currentCallGeneration(callId, transportSessionGeneration) ?: return
            // The watcher receives the transport generation, while the runtime below receives the
            // mapped call generation.
            watcher.onConnected(callId, transportSessionGeneration)
            val result = runtime.onTransportConnectedIfCurrent(callId, generation)
            if (result is CallCoordinatorEventResult.Rejected) {
                runtime.transportFailedIfCurrent(callId, generation)
            }
            return
        }
        val result = runtime.onTransportConnected(callId)
        if (result is CallCoordinatorEventResult.Rejected) {
            failLiveCallTransport(callId)
        }
    }

    override suspend fun onTransportDisconnected(callId: CallId, transportSessionGeneration: Long?) {
        // Only the watcher hears about disconnects, and only when a generation is known; the
        // runtime is not told here.
        transportSessionGeneration?.let {
            transportRecoveryWatcher?.onDisconnected(callId, it)
        }
    }

    override suspend fun onTransportFailed(callId: CallId, code: String) {
        // Fails the call directly, without consulting the watcher or any generation.
        runtime.transportFailed(callId)
    }

    override suspend fun onTransportFailed(callId: CallId, code: String, transportSessionGeneration: Long?) {
        // The recovery watcher may take over the failure of a known transport session.
        if (transportSessionGeneration != null &&
            transportRecoveryWatcher?.onFailed(callId, transportSessionGeneration) == true) {
            return
        }
        runtime.transportFailed(callId)
    }

    private suspend fun failLiveCallTransport(callId: CallId) {
        val current = runtime.currentState()
        // A late ICE or connect rejection for another call, or for a call that is idle or
        // terminated, must not fail the current call.
        if (current.callId != callId ||
            current.phase == CallPhase.IDLE ||
            current.phase == CallPhase.TERMINATED) {
            return
        }
        runtime.transportFailed(callId)
    }
}
