package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Coordinates the media keys of a call on top of a delegate call runtime.
class MediaKeyAwareCallRuntime private constructor(
    private val delegate: MediaKeyCallRuntimeDelegate,
    private val localAddress: MessagingDeviceAddress,
    private val mediaKeyInstaller: CallMediaKeyInstaller,
    private val selectedRemoteDevice: MessagingDeviceAddress?,
    private val mutex: Mutex = Mutex(),
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime, CallMediaKeyRuntime {

    private var mediaKeys: SelectedDeviceMediaKeyRuntime? = null
    private var keyCallId: String? = null
    private var transportConnectedPending: Boolean = false

    /**
     * Key state is cleared only if the delegate ends in a terminal state.
     */
    internal suspend fun shutdownPreparations() = mutex.withLock {
        delegate.shutdownPreparations()
        clearIfTerminalLocked(delegate.currentState())
    }

    private suspend fun initializeOutgoingPreparedLocked(
        result: OutgoingCallStartResult,
    ): OutgoingCallStartResult {
        if (result !is OutgoingCallStartResult.Started) {
            // When the start did not succeed, keys are kept unless the delegate is back to IDLE.
            if (delegate.currentState().phase == CallPhase.IDLE) {
                clearKeyContextLocked()
            }
            return result
        }
        val state = result.state
        val callId = state.callId
        val peerAccountId = state.peerAccountId
        if (callId == null || peerAccountId == null) {
            return failOutgoingKeyContext(
                callId = callId,
                code = "CALL_MEDIA_KEY_CONTEXT_MISSING",
                fallbackState = state,
            )
        }
        // Device ids are deduplicated and sorted so the responder list does not depend on input
        // order or repeats; ids [3, 1, 3] give devices 1 and 3 of the peer account.
        val recipients = result.recipientDeviceIds
            .distinct()
            .sorted()
            .map { deviceId ->
                MessagingDeviceAddress(accountId = peerAccountId, deviceId = deviceId)
            }
        if (recipients.isEmpty()) {
            return failOutgoingKeyContext(
                callId = callId,
                code = "CALL_MEDIA_KEY_NO_PEER_DEVICES",
                fallbackState = state,
            )
        }

        try {
            clearKeyContextLocked()
            mediaKeys = SelectedDeviceMediaKeyRuntime.outgoing(
                callId = callId,
                localAddress = localAddress,
                responderDevices = recipients,
                installer = mediaKeyInstaller,
            )
            // A preselected device must be one of this peer account's recipients, otherwise the
            // whole key context fails.
            selectedRemoteDevice?.let { selected ->
                if (
                    selected.accountId != peerAccountId ||
                    selected !in recipients
                ) {
                    error("CALL_SELECTED_DEVICE_SCOPE_MISMATCH")
                }
                val selection = checkNotNull(mediaKeys)
                    .selectRemoteDevice(selected)
                if (selection !is SelectedMediaKeyDeviceResult.Selected) {
                    error("CALL_MEDIA_KEY_SELECTION_FAILED")
                }
            }
            // The call id is recorded only after keys and any selection succeeded.
            keyCallId = callId
            transportConnectedPending = false
            return result
        } catch (throwable: Exception) {
            return failOutgoingKeyContext(
                callId = callId,
                code = "CALL_MEDIA_KEY_CONTEXT_FAILED",
                fallbackState = state,
            )
        }
    }

}
