package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AutomaticMediaKeyCallRuntime(
    private val delegate: MediaKeyAwareCallRuntime,
    private val transport: CallMediaKeyAdvertisementTransport,
    private val invitations: PersistentCallInvitationStore? = null,
) : OutgoingCallControlRuntime,
    IncomingCallOfferRuntime,
    CallIceRuntime,
    CallMediaKeyRuntime,
    RecoverableIncomingCallOfferRuntime {
    /**
     * Serializes every delegate call. The kotlinx Mutex is not reentrant, so a locked method must
     * not call another locked method.
     */
    private val mutex = Mutex()

    private var activeToken: LiveToken? = null
    private var retirementLease: CallRuntimeRetirementLease? = null
    private var liveTrustContext: LiveCallTrustContext? = null
    private var callGeneration: Long = 0

    override suspend fun currentState(): CallState = mutex.withLock { delegate.currentState() }

    override suspend fun terminalCommitPending(
        sender: MessagingDeviceAddress,
        callId: String,
    ): Boolean = mutex.withLock { delegate.terminalCommitPending(sender, callId) }

    override suspend fun retryPendingTerminalDisposition(
        sender: MessagingDeviceAddress,
        callId: String,
    ): CallCoordinatorEventResult = mutex.withLock { delegate.retryPendingTerminalDisposition(sender, callId) }

    /**
     * State and generation are read under one lock, so the snapshot never pairs a state with
     * another call's generation.
     */
    suspend fun actualCallControlSnapshot(): CallControlSnapshot = mutex.withLock {
        CallControlSnapshot(delegate.currentState(), callGeneration)
    }

}
