package com.taltavex.core.calls

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Wraps the call delegate so that transport connection is only forwarded once the call's media
 * key is installed, and clears key state when a transition leaves the call terminal.
 */
class MediaKeyAwareCallRuntime(
    private val delegate: MediaKeyCallRuntimeDelegate,
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime, CallMediaKeyRuntime {
    /**
     * Held across each delegate call so the key check, the pending flag and the state transition
     * cannot interleave.
     */
    private val mutex = Mutex()
    private var keyCallId: CallId? = null
    private var mediaKeys: SelectedDeviceMediaKeyRuntime? = null
    private var transportConnectedPending = false

    suspend fun onTransportConnected(callId: CallId): CallCoordinatorEventResult = mutex.withLock {
        val runtime = mediaKeys
        val currentKeyCallId = this.keyCallId
        // A missing key context or a key bound to a different call ends the call with a key
        // failure instead of deferring the transition.
        if (
            currentKeyCallId == null ||
            currentKeyCallId != callId ||
            runtime == null
        ) {
            return@withLock terminateForKeyFailureLocked(
                callId = callId,
                code = "CALL_MEDIA_KEY_CONTEXT_MISSING",
            )
        }

        // Until the frame key is installed, defer the transition: remember it as pending and
        // report the coordinator's current state unchanged.
        if (!runtime.isKeyInstalled()) {
            transportConnectedPending = true
            return@withLock CallCoordinatorEventResult.Applied(delegate.currentState())
        }

        val result = delegate.onTransportConnected(callId)
        // Reset only after the transition has been forwarded to the delegate.
        transportConnectedPending = false
        clearIfTerminalLocked(result.state())
        result
    }

    suspend fun transportFailed(callId: CallId): CallCoordinatorEventResult =
        mutex.withLock {
            // Forwarded regardless of key state; only a terminal result clears it.
            val result = delegate.transportFailed(callId)
            clearIfTerminalLocked(result.state())
            result
        }

    suspend fun timedOut(callId: CallId): CallCoordinatorEventResult =
        mutex.withLock {
            val result = delegate.timedOut(callId)
            clearIfTerminalLocked(result.state())
            result
        }

    suspend fun hangup(callId: CallId): CallCoordinatorEventResult =
        prepareHangup(callId).notifyPeer()

}
