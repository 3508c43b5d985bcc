package com.taltavex.core.calls

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Wraps call preparations so they are bound to a live token under the
// runtime lock, and cancels a binding while cleaning up its terminal state.
class AutomaticMediaKeyCallRuntime : OutgoingCallControlRuntime, IncomingCallOfferRuntime,
    CallIceRuntime, CallMediaKeyRuntime, RecoverableIncomingCallOfferRuntime {

    internal var activeToken: LiveToken? = null
    internal val mutex = Mutex()

    private fun <T> wrapPreparationLocked(
        source: CallPreparation<T>,
        initial: Boolean,
        committed: (T) -> Boolean,
        stale: (CallState) -> T,
        invitation: IncomingCallInvitationLease?,
        deadlineLease: IncomingCallInvitationLease?,
        decorate: suspend (PreparedCallOperation<T>, PreparationBinding) -> PreparedCallOperation<T>,
    ): CallPreparation<T> {
        val reserved = source.reservedState
        val reservedCallId = reserved?.callId
        // An initial preparation with a reserved call binds a fresh token; otherwise the
        // active token is reused only when it belongs to the reserved call (or none is reserved).
        val token = if (initial && reservedCallId != null) {
            bindLocked(reservedCallId)
        } else {
            // This may yield null, and the binding then carries no token.
            activeToken?.takeIf { reservedCallId == null || it.callId == reservedCallId }
        }
        if (initial && invitation != null && token != null) {
            token.invitation = invitation
        }
        val binding = PreparationBinding(token, invitation)
        return CallPreparation(
            reserved,
            {
                // Preparation runs before taking the lock, so the mutex is not held while the
                // lower preparation suspends.
                val operation = source.prepare()
                mutex.withLock {
                    binding.locallyPrepared = true
                    decorate(operation, binding)
                }
            },
            { cancelBinding(binding) { source.cancel() } },
        )
    }

    internal suspend fun cancelBinding(binding: PreparationBinding, cancelLower: suspend () -> Unit) {
        // NonCancellable ensures a cancelled caller still reaches the lower cancel and the
        // terminal cleanup.
        withContext(NonCancellable) {
            mutex.withLock { binding.cancelled = true }
            try {
                cancelLower()
            } finally {
                mutex.withLock {
                    val token = binding.token
                    // If the binding has no token, its token is no longer active, or it is neither
                    // locally prepared nor past an invitation's answer decision, only terminal
                    // cleanup runs, and only while the token is still active. Otherwise the
                    // current call is failed.
                    if (token == null || activeToken !== token ||
                        !binding.locallyPrepared && (token.invitation == null || !token.answerDecisionStarted)
                    ) {
                        if (activeToken === token) {
                            cleanupTerminalLocked()
                        }
                    } else {
                        // Failure of the current call is best effort while cancelling.
                        runCatching { failCurrentLocked(token) }
                    }
                }
            }
        }
    }

}
