package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Suppress("TooManyFunctions")
internal class MediaKeyAwareCallRuntime(
    private val delegate: MediaKeyCallRuntimeDelegate,
    private val callAdmissionCurrent: () -> Boolean,
) : OutgoingCallControlRuntime,
    IncomingCallOfferRuntime,
    CallIceRuntime,
    CallMediaKeyRuntime {
    /**
     * Serializes delegate events with key-state reads and clears.
     */
    private val mutex = Mutex()

    private var keyCallId: CallId? = null
    private var mediaKeys: SelectedDeviceMediaKeyRuntime? = null

    override suspend fun onRemoteReject(callId: CallId): CallCoordinatorEventResult = mutex.withLock {
        delegate.onRemoteReject(callId).also { clearIfTerminalLocked(it.state()) }
    }

    override suspend fun onRemoteReject(
        sender: MessagingDeviceAddress,
        callId: CallId,
    ): CallCoordinatorEventResult = mutex.withLock {
        delegate.onRemoteReject(sender, callId).also { clearIfTerminalLocked(it.state()) }
    }

    /**
     * Caller must hold mutex. Admission is checked before the delegate's Rejected result, so
     * revoked admission terminates the call even when the answer was already rejected.
     */
    private suspend fun selectPreparedRemoteAnswerLocked(
        sender: MessagingDeviceAddress,
        callId: CallId,
        result: CallCoordinatorEventResult,
    ): CallCoordinatorEventResult {
        // An admission check that throws counts as revoked admission.
        if (runCatching { callAdmissionCurrent() }.getOrDefault(false).not()) {
            return terminateForKeyFailureLocked(callId, "CALL_ADMISSION_REVOKED")
        }
        if (result is CallCoordinatorEventResult.Rejected) {
            clearIfTerminalLocked(result.state)
            return result
        }
        // Fields are read once into locals so the null checks below smart-cast them.
        val runtime = mediaKeys
        val keyCallId = keyCallId
        // An answer for any call other than the one owning the key context is treated as a key
        // failure, not ignored.
        if (keyCallId == null || keyCallId != callId || runtime == null) {
            return terminateForKeyFailureLocked(callId, "CALL_MEDIA_KEY_CONTEXT_MISSING")
        }
        // When nothing is flushed, the delegate's result passes through unchanged.
        return when (val selected = runtime.selectRemoteDevice(sender)) {
            is SelectedMediaKeyDeviceResult.Selected -> flushPendingTransportIfReadyLocked(callId) ?: result
            is SelectedMediaKeyDeviceResult.Rejected -> terminateForKeyFailureLocked(callId, selected.code)
            is SelectedMediaKeyDeviceResult.Failed -> terminateForKeyFailureLocked(callId, selected.code)
        }
    }
}
