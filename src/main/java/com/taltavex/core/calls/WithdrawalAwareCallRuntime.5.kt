package com.taltavex.core.calls

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Accept and reject flows for incoming calls: each one asks the delegate for its plan or
// prepared operation while holding the call lock.
class WithdrawalAwareCallRuntime(
    private val delegate: RuntimeCallCoordinator,
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {
    /**
     * This Mutex is not reentrant, so nothing inside a withLock block may lock it again.
     */
    private val mutex = Mutex()

    internal suspend fun prepareAcceptIncoming(callId: String): PreparedCallOperation<IncomingCallLocalControlResult> =
        beginAcceptIncoming(callId).load().prepare()

    internal suspend fun beginAcceptIncoming(callId: String): CallPreparation<IncomingCallLocalControlResult> =
        mutex.withLock { delegate.beginAcceptIncoming(callId) }
            .aroundLocalPreparation { prepare ->
                // The local preparation step runs under the same lock as the delegate call.
                mutex.withLock {
                    val prepared = prepare()
                    // Reconciliation runs when the prepared operation completes, not when it is
                    // prepared.
                    prepared.afterCompletion { reconcileAfterCompletion() }
                }
            }

    suspend fun rejectIncoming(
        callId: String,
        reason: CallRejectReason = CallRejectReason.DECLINED,
    ): IncomingCallLocalControlResult =
        prepareRejectIncoming(callId, reason).complete()

    internal suspend fun prepareRejectIncoming(
        callId: String,
        reason: CallRejectReason,
    ): PreparedCallOperation<IncomingCallLocalControlResult> =
        withContext(NonCancellable) {
            // NonCancellable lets delegate preparation and terminal clearing finish under the lock
            // even if the caller is cancelled, so call state is not left half-updated.
            mutex.withLock {
                val prepared = delegate.prepareRejectIncoming(callId, reason)
                // All three outcomes clear a terminal state, so even a failed reject drops a call
                // that has already ended.
                when (val result = prepared.localResult) {
                    is IncomingCallLocalControlResult.Applied -> clearIfTerminal(result.state)
                    is IncomingCallLocalControlResult.Rejected -> clearIfTerminal(result.state)
                    is IncomingCallLocalControlResult.Failed -> clearIfTerminal(result.state)
                }
                prepared.afterCompletion { reconcileAfterCompletion() }
            }
        }
}
