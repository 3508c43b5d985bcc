package com.taltavex.core.calls

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AutomaticMediaKeyCallRuntime(
    private val delegate: MediaKeyAwareCallRuntime,
) :
    OutgoingCallControlRuntime,
    IncomingCallOfferRuntime,
    CallIceRuntime,
    CallMediaKeyRuntime,
    RecoverableIncomingCallOfferRuntime {
    private val mutex = Mutex()
    private var activeToken: LiveToken? = null
    private var retirementLease: CallRuntimeRetirementLease? = null
    private var callGeneration = 0L
    private var liveTrustContext: LiveCallTrustContext? = null

    /**
     * Reports only a call that has an id, is neither idle nor terminated, has a positive
     * generation and a control-ready token; anything else yields null.
     */
    internal suspend fun liveTrustSnapshot(): LiveCallTrustRuntimeSnapshot? = mutex.withLock {
        val state = delegate.currentState()
        val token = activeToken
        if (
            state.callId != null &&
            state.phase != CallPhase.IDLE &&
            state.phase != CallPhase.TERMINATED &&
            callGeneration > 0L &&
            token != null &&
            token.controlReady
        ) {
            // The trust context is attached only when its call id matches the current call, so one
            // left over from an earlier call comes back as null.
            LiveCallTrustRuntimeSnapshot(
                state,
                callGeneration,
                liveTrustContext?.takeIf { it.callId == state.callId },
            )
        } else {
            null
        }
    }

    override suspend fun startOutgoing(
        peerAccountId: String,
        mediaMode: CallMediaMode,
    ): OutgoingCallStartResult = prepareStartOutgoing(peerAccountId, mediaMode).complete()

    /**
     * The mutex is held only while beginStartOutgoing runs; load and prepare run after it is
     * released.
     */
    override suspend fun prepareStartOutgoing(
        peerAccountId: String,
        mediaMode: CallMediaMode,
    ): PreparedCallOperation<OutgoingCallStartResult> =
        beginStartOutgoing(peerAccountId, mediaMode).load().prepare()

    override suspend fun beginStartOutgoing(
        peerAccountId: String,
        mediaMode: CallMediaMode,
    ): CallPreparation<OutgoingCallStartResult> = mutex.withLock {
        // A retiring runtime refuses new outgoing calls with a retryable failure.
        if (retirementLease != null) {
            // Returning from inside withLock still releases the mutex.
            return CallPreparation.immediate(
                PreparedCallOperation(
                    OutgoingCallStartResult.Failed(
                        reason = "CALL_RUNTIME_RETIRING",
                        retryable = true,
                        state = delegate.currentState(),
                    ),
                ),
            )
        }
        // An operation the runtime treats as stale ends as a non-retryable CALL_OPERATION_STALE
        // failure.
        wrapPreparationLocked(
            operationPreparation = delegate.beginStartOutgoing(peerAccountId, mediaMode),
            hasLiveToken = true,
            isLiveResult = { it is OutgoingCallStartResult.Started },
            intrinsicFailure = {
                OutgoingCallStartResult.Failed(
                    reason = "CALL_OPERATION_STALE",
                    retryable = false,
                    state = it,
                )
            },
            decorateCommittedLocked = { lower, binding -> decorateOutgoingLocked(lower, binding) },
        )
    }

}
