package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Wraps the delegate so the state and terminal calls below each run under one mutex and never
 * interleave with one another.
 */
public class MediaKeyAwareCallRuntime(
    private val delegate: MediaKeyCallRuntimeDelegate,
    private val localAddress: MessagingDeviceAddress,
    private val mediaKeyInstaller: CallMediaKeyInstaller,
    private val selectedRemoteDevice: MessagingDeviceAddress? = null,
    private val callAdmissionCurrent: () -> Boolean = { true },
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime, CallMediaKeyRuntime {
    private var keyCallId: String? = null
    private var mediaKeys: SelectedDeviceMediaKeyRuntime? = null
    private var transportConnectedPending: Boolean = false
    // kotlinx Mutex is not reentrant, so code already holding it must call the delegate directly;
    // calling another locked method here would suspend forever.
    private val mutex: Mutex = Mutex()

    override suspend fun currentState(): CallState = mutex.withLock {
        delegate.currentState()
    }

    override suspend fun terminalControlBinding(): CallTerminalControlBinding = mutex.withLock {
        delegate.terminalControlBinding()
    }

    override suspend fun terminalCommitPending(sender: MessagingDeviceAddress, callId: String): Boolean =
        mutex.withLock {
            delegate.terminalCommitPending(sender, callId)
        }

    override suspend fun retryPendingTerminalDisposition(
        sender: MessagingDeviceAddress,
        callId: String,
    ): CallCoordinatorEventResult = mutex.withLock {
        delegate.retryPendingTerminalDisposition(sender, callId)
    }

    public suspend fun startOutgoing(
        peerAccountId: String,
        mediaMode: CallMediaMode,
    ): OutgoingCallStartResult =
        prepareStartOutgoing(peerAccountId, mediaMode).complete()

    private companion object {
        // Media-key error codes reported for the selected device key.
        val FATAL_SELECTED_KEY_CODES: Set<String> = setOf(
            "CALL_MEDIA_KEY_CONFLICT",
            "CALL_MEDIA_KEY_DERIVATION_FAILED",
            "CALL_MEDIA_KEY_INVALID_PUBLIC_KEY",
            "CALL_MEDIA_KEY_EXCHANGE_FAILED",
            "MEDIA_E2EE_SELECTED_KEY_UNAVAILABLE",
        )
    }
}
