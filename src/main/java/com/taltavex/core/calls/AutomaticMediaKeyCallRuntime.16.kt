package com.taltavex.core.calls

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AutomaticMediaKeyCallRuntime(
    private val delegate: MediaKeyAwareCallRuntime,
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime, CallMediaKeyRuntime,
    RecoverableIncomingCallOfferRuntime {

    private val mutex = Mutex()

    suspend fun rejectIncoming(
        callId: String,
        reason: CallRejectReason = CallRejectReason.DECLINED,
    ): IncomingCallLocalControlResult {
        return prepareRejectIncoming(callId, reason).complete()
    }

    suspend fun prepareRejectIncoming(
        callId: String,
        reason: CallRejectReason = CallRejectReason.DECLINED,
    ): PreparedCallOperation<IncomingCallLocalControlResult> = withContext(NonCancellable) {
        // NonCancellable means a caller cancelled while waiting or preparing cannot abandon the
        // rejection partway. The mutex serialises it with other controls.
        mutex.withLock {
            prepareRejectIncomingLocked(callId, reason)
        }
    }

    // Rejects only while the call still matches the expected generation; otherwise reports a stale control.
    suspend fun rejectIncomingIfCurrent(
        callId: String,
        expectedGeneration: Long,
        reason: CallRejectReason = CallRejectReason.DECLINED,
    ): IncomingCallLocalControlResult {
        // The generation check and the preparation share one lock, so no other control on this
        // runtime can change the call in between. Only complete() runs after the lock is released.
        return withContext(NonCancellable) {
                mutex.withLock {
                    if (!controlMatchesLocked(callId, expectedGeneration)) {
                        // The stale result is wrapped as a prepared operation so both paths end in
                        // the same complete() call.
                        return@withLock PreparedCallOperation(
                            IncomingCallLocalControlResult.Rejected(
                                "CALL_CONTROL_STALE",
                                delegate.currentState(),
                            ),
                        )
                    }
                    prepareRejectIncomingLocked(callId, reason)
                }
            }
            .complete()
    }
}
