package com.taltavex.core.calls

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public class MediaKeyAwareCallRuntime internal constructor(
    private val delegate: MediaKeyCallRuntimeDelegate,
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime, CallMediaKeyRuntime {

    private val mutex = Mutex()

    public suspend fun prepareAcceptIncoming(callId: String): PreparedCallOperation<IncomingCallLocalControlResult> {
        // The caller still completes the returned operation.
        return beginAcceptIncoming(callId).load().prepare()
    }

    // The plan is fetched under the lock; the lock is released and taken again
    // around the local preparation step.
    public suspend fun beginAcceptIncoming(
        callId: String,
    ): CallPreparation<IncomingCallLocalControlResult> {
        val plan = mutex.withLock {
            delegate.beginAcceptIncoming(callId)
        }
        return plan.aroundLocalPreparation { prepare ->
            mutex.withLock {
                val prepared = prepare()
                val result = prepared.localResult
                // Clearing in the same lock hold as preparation means no other locked call sees a
                // terminal result with its state still kept.
                clearIfTerminalLocked(state(result))
                prepared.afterCompletion {
                    delegate.beginAcceptIncomingCompletion()
                }
            }
        }
    }

    public suspend fun rejectIncoming(
        callId: String,
        reason: CallRejectReason = CallRejectReason.DECLINED,
    ): IncomingCallLocalControlResult = prepareRejectIncoming(callId, reason).complete()

    public suspend fun prepareRejectIncoming(
        callId: String,
        reason: CallRejectReason = CallRejectReason.DECLINED,
    ): PreparedCallOperation<IncomingCallLocalControlResult> = withContext(NonCancellable) {
        mutex.withLock {
            val prepared = delegate.prepareRejectIncoming(callId, reason)
            val result = prepared.localResult
            clearIfTerminalLocked(state(result))
            prepared.afterCompletion {
                delegate.prepareRejectIncomingCompletion()
            }
        }
    }

}
