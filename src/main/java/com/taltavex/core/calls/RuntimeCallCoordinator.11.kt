package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceKeyBundle
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class RuntimeCallCoordinator internal constructor(
    initialState: CallState,
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {
    /**
     * The mutex guards state and both incoming fields.
     */
    private val mutex = Mutex()
    private var state: CallState = initialState
    private var incomingPeerDevice: RecipientDeviceKeyBundle? = null
    private var incomingOutboundSequence: CallSequenceCounter? = null

    /** Rejects a ringing incoming call locally and sends a best-effort reject signal. */
    suspend fun rejectIncoming(
        callId: CallId,
        reason: CallRejectReason = CallRejectReason.DECLINED,
    ): IncomingCallLocalControlResult = prepareRejectIncoming(callId, reason).complete()

    /**
     * Commits the locked local reject transition, then returns a post-lock signal action for the
     * caller to execute.
     */
    internal suspend fun prepareRejectIncoming(
        callId: CallId,
        reason: CallRejectReason,
    ): PreparedCallOperation<IncomingCallLocalControlResult> = mutex.withLock {
        // This stays null on early returns, which yields an operation with no post-lock action.
        var deferred: PreparedCallOperation<IncomingCallLocalControlResult>? = null
        val local = prepareRejectIncomingLocked(callId, reason) { deferred = it }
        deferred ?: PreparedCallOperation(local)
    }

    // Must be called with the mutex held; hands the post-lock reject signal to [defer].
    private suspend fun prepareRejectIncomingLocked(
        callId: CallId,
        reason: CallRejectReason,
        defer: (PreparedCallOperation<IncomingCallLocalControlResult>) -> Unit,
    ): IncomingCallLocalControlResult {
        val currentCallId = state.callId
        // A null call id means there is no active call, so it is also treated as the wrong call.
        if (currentCallId == null || currentCallId != callId) {
            return IncomingCallLocalControlResult.Rejected("WRONG_CALL", state)
        }
        if (state.phase != CallPhase.INCOMING_RINGING) {
            return IncomingCallLocalControlResult.Rejected("ILLEGAL_TRANSITION", state)
        }
        // The peer and sequence are captured here because the deferred send runs after the lock is
        // released and must not read these fields then.
        val recipient = incomingPeerDevice
        val sequence: Long? = try {
            // A failing reserve is handled the same as a missing counter, leaving the sequence
            // null.
            incomingOutboundSequence?.reserve()
        } catch (e: Exception) {
            null
        }
        val dispatcher = newOutboundDispatcher()
        // The terminal commit must not be abandoned once started.
        val terminal = withContext(NonCancellable) {
            applyTerminalEvent(callId, CallEvent.LocalReject(callId))
        }
        // Only CALL_TERMINAL_COMMIT_FAILED is reported as Failed; any other refusal stays
        // Rejected.
        if (terminal is CallCoordinatorEventResult.Rejected) {
            return if (terminal.code == "CALL_TERMINAL_COMMIT_FAILED") {
                IncomingCallLocalControlResult.Failed(terminal.code, false, state)
            } else {
                IncomingCallLocalControlResult.Rejected(terminal.code, state)
            }
        }
        val terminalState = state
        val local: IncomingCallLocalControlResult = IncomingCallLocalControlResult.Applied(terminalState)
        if (recipient != null && sequence != null) {
            defer(
                PreparedCallOperation(local, {
                    dispatcher.sendReject(recipient, callId, sequence, reason)
                    local
                }),
            )
            return local
        }
        // By this point the reject is already committed, so the state is terminal but no reject
        // signal is sent.
        return IncomingCallLocalControlResult.Failed("CALL_INCOMING_CONTEXT_MISSING", false, terminalState)
    }

    /** Applies the remote ringing transition under the lock. */
    override suspend fun onRemoteRinging(callId: CallId): CallCoordinatorEventResult = mutex.withLock {
        applyTransition(
            RavenCallStateMachine.transition(
                state = state,
                event = CallEvent.RemoteRinging(callId),
            ),
        )
    }
}
