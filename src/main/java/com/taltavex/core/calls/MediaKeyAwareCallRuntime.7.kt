package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Coroutine-locked handlers for refreshing the prepared context and for the
// remote ringing and answer events, each of which clears a terminal call state.
internal class MediaKeyAwareCallRuntime(
    private val delegate: MediaKeyCallRuntimeDelegate,
) : OutgoingCallControlRuntime,
    IncomingCallOfferRuntime,
    CallIceRuntime,
    CallMediaKeyRuntime {
    /**
     * The kotlinx Mutex is not reentrant, so no handler here may call another locked handler while
     * it holds the lock.
     */
    private val mutex = Mutex()
    private var keyCallId: CallId? = null
    private var mediaKeys: SelectedDeviceMediaKeyRuntime? = null
    
    suspend fun refreshPreparedContext() {
        mutex.withLock {
            clearIfTerminalLocked(delegate.currentState())
        }
    }
    
    override suspend fun onRemoteRinging(callId: CallId): CallCoordinatorEventResult = mutex.withLock {
        // The terminal check uses the state the delegate returns after it applies the event, not
        // the state before it.
        delegate.onRemoteRinging(callId).also { result -> clearIfTerminalLocked(result.state()) }
    }
    
    override suspend fun onRemoteRinging(
        sender: MessagingDeviceAddress,
        callId: CallId,
    ): CallCoordinatorEventResult = mutex.withLock {
        delegate.onRemoteRinging(sender, callId).also { result -> clearIfTerminalLocked(result.state()) }
    }
    
    override suspend fun onRemoteAnswer(callId: CallId, sessionDescription: String): CallCoordinatorEventResult = mutex.withLock {
        // A call with a selected media key needs the sender, so the sender-less answer is rejected as is.
        if (keyCallId?.equals(callId) == true && mediaKeys != null) {
            // Returning here means the delegate never sees this answer and the terminal check is
            // skipped.
            return@withLock rejectEventLocked("CALL_RUNTIME_SENDER_REQUIRED")
        }
        delegate.onRemoteAnswer(callId, sessionDescription).also { clearIfTerminalLocked(it.state()) }
    }
}
