package com.taltavex.core.calls

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part 2 of 14 of the class MediaKeyAwareCallRuntime. This part covers starting an outgoing
// call: preparing it, beginning its preparation under the lock, and taking a snapshot of pending preparations.
// Members used here that are declared in other parts:
//   private suspend fun initializeOutgoingPreparedLocked(result: OutgoingCallStartResult): OutgoingCallStartResult
class MediaKeyAwareCallRuntime(
    private val delegate: MediaKeyCallRuntimeDelegate,
    private val mutex: Mutex = Mutex()
) : OutgoingCallControlRuntime,
    IncomingCallOfferRuntime,
    CallIceRuntime,
    CallMediaKeyRuntime {

    override suspend fun prepareStartOutgoing(
        peerAccountId: String,
        mediaMode: CallMediaMode
    ): PreparedCallOperation<OutgoingCallStartResult> = beginStartOutgoing(peerAccountId, mediaMode).load().prepare()

    override suspend fun beginStartOutgoing(
        peerAccountId: String,
        mediaMode: CallMediaMode
    ): CallPreparation<OutgoingCallStartResult> {
        // The lock covers only obtaining the plan; it is released before the preparation runs and
        // taken again inside it, so other calls may run in between.
        val plan = mutex.withLock {
            delegate.beginStartOutgoing(peerAccountId, mediaMode)
        }
        return plan.aroundLocalPreparation { prepare ->
            mutex.withLock {
                // Running prepare and local initialization under one lock hold keeps a prepared
                // call from being seen before it is initialized.
                val prepared = prepare()
                val localResult = initializeOutgoingPreparedLocked(prepared.localResult)
                // A start that succeeded before local initialization failed is cancelled and reported as the failure.
                if (localResult is OutgoingCallStartResult.Failed && prepared.localResult is OutgoingCallStartResult.Started) {
                    prepared.cancel()
                    PreparedCallOperation(localResult)
                } else {
                    // The completion hook is registered only when the start was not cancelled
                    // above.
                    prepared.afterCompletion(::afterCompletionLocked)
                }
            }
        }
    }

    /**
     * Reads under the same mutex, so the snapshot never lands between prepare and local
     * initialization.
     */
    internal suspend fun pendingPreparationSnapshot(): CallState? = mutex.withLock {
        delegate.pendingPreparationSnapshot()
    }

}
