package com.taltavex.core.calls

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class AutomaticMediaKeyCallRuntime(
    private val delegate: MediaKeyAwareCallRuntime,
    private val invitations: PersistentCallInvitationStore?,
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime, CallMediaKeyRuntime, RecoverableIncomingCallOfferRuntime {
    private val mutex = Mutex()
    private var activeToken: LiveToken? = null

    // While the live call is still ringing and not yet advertised, the accept is deferred:
    // the returned operation starts it on complete and rolls it back on cancel.
    suspend fun prepareAcceptIncoming(callId: CallId): PreparedCallOperation<IncomingCallLocalControlResult> {
        val pending = mutex.withLock {
            val state = delegate.currentState()
            activeToken?.takeIf {
                state.callId?.equals(callId) == true &&
                    state.phase == CallPhase.INCOMING_RINGING &&
                    it.callId == callId &&
                    !it.advertisementReady
            }?.let { it to state }
        }
        // With an invitation store, or when any check above fails, the accept starts immediately
        // instead of being deferred.
        if (pending != null && invitations == null) {
            val (token, state) = pending
            // Set once the deferred accept has started, so cancel can undo it.
            var preparation: CallPreparation<IncomingCallLocalControlResult>? = null
            return PreparedCallOperation(
                IncomingCallLocalControlResult.Applied(state),
                {
                    val plan = mutex.withLock {
                        // Compared by identity, not equality: if the live token was replaced or
                        // cleared after prepare, complete reports CALL_OPERATION_STALE instead of
                        // accepting.
                        if (activeToken !== token) {
                            CallPreparation.immediate(
                                PreparedCallOperation(IncomingCallLocalControlResult.Rejected("CALL_OPERATION_STALE", delegate.currentState())),
                            )
                        } else {
                            beginAcceptLocked(callId).also { preparation = it }
                        }
                    }
                    plan.load().prepare().complete()
                },
                {
                    // Stays null when complete never ran or found the token stale; then only the
                    // token is failed.
                    val plan = mutex.withLock { preparation }
                    try {
                        plan?.cancel()
                    } finally {
                        // Runs even if cancelling the started accept throws.
                        failCancelled(token)
                    }
                },
            )
        }
        return beginAcceptIncoming(callId).load().prepare()
    }

}
