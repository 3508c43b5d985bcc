package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

/**
 * Fronts the delegate for every call-runtime interface it implements; each entry point forwards to
 * delegate inside readyLocal or terminalLocal.
 */
internal class AutomaticMediaKeyCallRuntime(
    internal val delegate: MediaKeyAwareCallRuntime
) : OutgoingCallControlRuntime,
    IncomingCallOfferRuntime,
    CallIceRuntime,
    CallMediaKeyRuntime,
    RecoverableIncomingCallOfferRuntime {

    internal var activeToken: LiveToken = LiveToken()
    private var callGeneration: Long = 0L

    private suspend fun prepareRejectIncomingLocked(
        callId: CallId,
        reason: CallRejectReason
    ): PreparedCallOperation<IncomingCallLocalControlResult> {
        // Captured before prepare and cleanup so the returned operation is tracked against the
        // token that was live when the rejection began.
        val token = activeToken
        val prepared = delegate.prepareRejectIncoming(callId, reason)
        // Runs after the prepare, so the delegate still sees the call's state while building the
        // rejection.
        cleanupTerminalLocked()
        return trackedLocked(token, prepared)
    }

    override suspend fun onRemoteRinging(callId: CallId): CallCoordinatorEventResult = readyLocal(
        callId,
        onStale = { state -> CallCoordinatorEventResult.Rejected("CALL_OPERATION_STALE", state) }
    ) { delegate.onRemoteRinging(callId) }

    override suspend fun onRemoteRinging(
        sender: MessagingDeviceAddress,
        callId: CallId
    ): CallCoordinatorEventResult = readyLocal(
        callId,
        onStale = { state -> CallCoordinatorEventResult.Rejected("CALL_OPERATION_STALE", state) }
    ) { delegate.onRemoteRinging(sender, callId) }

    suspend fun onTransportConnected(callId: CallId): CallCoordinatorEventResult = readyLocal(
        callId,
        onStale = { state -> CallCoordinatorEventResult.Rejected("CALL_OPERATION_STALE", state) }
    ) { delegate.onTransportConnected(callId) }

    /**
     * Also passes the caller's generation, so a connect from an older transport can be answered
     * with CALL_OPERATION_STALE.
     */
    internal suspend fun onTransportConnectedIfCurrent(
        callId: CallId,
        expectedCallGeneration: Long
    ): CallCoordinatorEventResult = readyLocal(
        callId,
        onStale = { state -> CallCoordinatorEventResult.Rejected("CALL_OPERATION_STALE", state) },
        expectedGeneration = expectedCallGeneration
    ) { delegate.onTransportConnected(callId) }

    // True only while the given call is still the live one of the expected transport generation.
    private suspend fun transportGenerationMatchesLocked(
        callId: CallId,
        expectedGeneration: Long
    ): Boolean {
        val state = stateOrReservationLocked()
        // Zero is the starting generation, so a caller holding zero never matches.
        return expectedGeneration > 0 &&
            callGeneration == expectedGeneration &&
            state.callId == callId &&
            state.phase != CallPhase.IDLE &&
            state.phase != CallPhase.TERMINATED
    }

    suspend fun transportFailed(callId: CallId): CallCoordinatorEventResult = terminalLocal {
        delegate.transportFailed(callId)
    }

}
