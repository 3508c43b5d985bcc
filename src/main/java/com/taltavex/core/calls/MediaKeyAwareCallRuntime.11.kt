package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MediaKeyAwareCallRuntime internal constructor(
    selectedRemoteDevice: MessagingDeviceAddress,
    selectedMediaKeyRuntime: SelectedDeviceMediaKeyRuntime?,
    private val callAdmissionCurrent: () -> Boolean,
) : OutgoingCallControlRuntime,
    IncomingCallOfferRuntime,
    CallIceRuntime,
    CallMediaKeyRuntime {
    private val mutex = Mutex()
    private val selectedRemoteDevice = selectedRemoteDevice
    private var mediaKeys: SelectedDeviceMediaKeyRuntime? = selectedMediaKeyRuntime
    private var keyCallId: CallId? = null

    // Remote media key handling: takes the call lock, checks admission and call context, runs the
    // selected device's media key step, and then flushes or terminates the call depending on the result.
    override suspend fun onRemoteMediaKey(sender: MessagingDeviceAddress, callId: CallId, ephemeralPublicKey: ByteArray): CallMediaKeyRuntimeResult = mutex.withLock {
        // A failing admission check counts as revoked.
        if (!runCatching { callAdmissionCurrent() }.getOrDefault(false)) {
            return@withLock CallMediaKeyRuntimeResult.Rejected("CALL_ADMISSION_REVOKED")
        }
        val runtime = mediaKeys
        // Keys for another call id, or with no media key runtime, are rejected without reaching
        // the runtime.
        if (keyCallId != callId || runtime == null) {
            return@withLock CallMediaKeyRuntimeResult.Rejected("CALL_MEDIA_KEY_CONTEXT_MISSING")
        }
        // Read before the runtime step, so termination depends on whether the sender was the
        // selected device when this key arrived.
        val oldSelected = runtime.selectedRemoteDevice()
        val result = try {
            runtime.onRemoteMediaKey(sender, callId, ephemeralPublicKey)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            CallMediaKeyRuntimeResult.Rejected("CALL_MEDIA_KEY_RUNTIME_FAILED")
        }
        when (result) {
            CallMediaKeyRuntimeResult.Applied ->
                flushPendingTransportIfReadyLocked(callId)?.let {
                    CallMediaKeyRuntimeResult.Failed(it.code, retryable = false)
                } ?: CallMediaKeyRuntimeResult.Applied
            is CallMediaKeyRuntimeResult.Failed ->
                result.also {
                    // Retryable failures, and failures from a non-selected sender, leave the call
                    // running.
                    if (!it.retryable && oldSelected == sender) {
                        terminateForKeyFailureLocked(callId, it.code)
                    }
                }
            is CallMediaKeyRuntimeResult.Rejected ->
                result.also {
                    if (oldSelected == sender && isFatalSelectedKeyCode(it.code)) {
                        terminateForKeyFailureLocked(callId, it.code)
                    }
                }
        }
    }

}
