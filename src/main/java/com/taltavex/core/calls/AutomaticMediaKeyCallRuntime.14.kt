package com.taltavex.core.calls

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class AutomaticMediaKeyCallRuntime(
    private val delegate: MediaKeyAwareCallRuntime,
    private val mutex: Mutex,
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime, CallMediaKeyRuntime,
    RecoverableIncomingCallOfferRuntime {
    private var activeToken: LiveToken? = null

    private suspend fun beginRecoverableAcceptLocked(
        token: LiveToken,
    ): CallPreparation<IncomingCallLocalControlResult> {
        val state = delegate.currentState()
        if (
            state.callId != token.callId ||
            state.phase != CallPhase.INCOMING_RINGING ||
            token.answerClaim != null
        ) {
            return CallPreparation.immediate(
                PreparedCallOperation(
                    IncomingCallLocalControlResult.Rejected(
                        reason = "CALL_ANSWER_NOT_AVAILABLE",
                        currentState = state,
                    ),
                )
            )
        }
        // The claim marks this preparation so cleanup only releases an answer it still owns.
        val claim = Any()
        token.answerClaim = claim
        var selected: CallPreparation<IncomingCallLocalControlResult>? = null
        return CallPreparation(
            state,
            {
                mutex.withLock {
                    // Identity checks on both the token and the claim reject the accept if another
                    // token became active or the claim was released or replaced after preparation.
                    if (activeToken !== token || token.answerClaim !== claim) {
                        CallPreparation.immediate(
                            PreparedCallOperation(
                                IncomingCallLocalControlResult.Rejected(
                                    reason = "CALL_OPERATION_STALE",
                                    currentState = delegate.currentState(),
                                ),
                            )
                        )
                    } else {
                        // Set before beginAcceptIncoming so cleanup can tell a claim that was only
                        // reserved from an accept that has already begun.
                        token.answerDecisionStarted = true
                        delegate.beginAcceptIncoming(token.callId).also { selected = it }
                    }
                }
            },
            cleanup@{
                // The decision is made under the mutex, but cancel and failCancelled run after the
                // lock is released.
                val cleanup = mutex.withLock {
                    if (activeToken === token && token.answerClaim === claim) {
                        // Nothing has begun yet, so releasing the claim is enough and a later
                        // accept can claim again.
                        if (!token.answerDecisionStarted) {
                            token.answerClaim = null
                            null
                        } else {
                            // selected can still be null here if beginAcceptIncoming threw before
                            // also ran, so the cancel below is null-safe.
                            selected to true
                        }
                    } else {
                        null
                    }
                } ?: return@cleanup
                // The finally ensures the token is failed even if cancelling the lower preparation
                // throws.
                try {
                    cleanup.first?.cancel()
                } finally {
                    failCancelled(token)
                }
            },
        )
    }

    private suspend fun staleAcceptPreparation(): CallPreparation<IncomingCallLocalControlResult> =
        mutex.withLock {
            CallPreparation.immediate(
                PreparedCallOperation(
                    IncomingCallLocalControlResult.Rejected(
                        reason = "CALL_OPERATION_STALE",
                        currentState = delegate.currentState(),
                    ),
                )
            )
        }

    /**
     * finish releases the binding only after the lower finish returns; abort fails the token as
     * cancelled instead.
     */
    private fun decorateRecoverableAnswerLocked(
        lower: PreparedCallOperation<IncomingCallLocalControlResult>,
        binding: PreparationBinding,
        token: LiveToken,
    ): PreparedCallOperation<IncomingCallLocalControlResult> =
        PreparedCallOperation(
            localResult = lower.localResult,
            finish = {
                lower.finish()
                mutex.withLock { token.releasePreparedOperationLocked(binding) }
            },
            abort = {
                lower.abort()
                failCancelled(token)
            },
        )

    private suspend fun beginAcceptLocked(callId: CallId): CallPreparation<IncomingCallLocalControlResult> =
        beginReadyControlLocked(
            callId,
            { it.phase == CallPhase.INCOMING_RINGING },
            {
                // Names WRONG_CALL when the ids differ, and ILLEGAL_TRANSITION when the call is
                // right but not ringing.
                IncomingCallLocalControlResult.Rejected(
                    if (it.callId != callId) "WRONG_CALL" else "ILLEGAL_TRANSITION",
                    it,
                )
            },
            { IncomingCallLocalControlResult.Rejected("CALL_OPERATION_STALE", it) },
        ) {
            // checkNotNull throws IllegalStateException if no token is active when the wrapper is
            // built.
            wrapPreparationLocked(
                delegate.beginAcceptIncoming(callId),
                false,
                { it is IncomingCallLocalControlResult.Applied },
                { IncomingCallLocalControlResult.Rejected("CALL_OPERATION_STALE", it) },
            ) { lower, binding ->
                decorateRecoverableAnswerLocked(lower, binding, checkNotNull(activeToken))
            }
        }
}
