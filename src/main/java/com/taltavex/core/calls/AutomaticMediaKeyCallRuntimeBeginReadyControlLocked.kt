package com.taltavex.core.calls

import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref

private suspend fun AutomaticMediaKeyCallRuntime.beginReadyControlLocked(
    token: AutomaticMediaKeyCallRuntime.LiveToken,
    stale: (CallStateValue) -> IncomingCallLocalControlResult,
    begin: suspend () -> CallPreparation<
        PreparedCallOperation<IncomingCallLocalControlResult>,
        CallLocalControlClaim,
    >,
    selected: Ref.ObjectRef<CallPreparation<
        PreparedCallOperation<IncomingCallLocalControlResult>,
        CallLocalControlClaim,
    >?>,
): PreparedCallOperation<IncomingCallLocalControlResult> {
    // Readiness is awaited before taking the mutex, so the lock is never held while waiting.
    val ready = token.readiness.await()
    val next = mutex.withLock {
        if (ready && isCurrentLocked(token = token)) {
            // Remember the preparation that was actually started.
            begin().also { selected.element = it }
        } else {
            // A token that is not ready or no longer current never starts the preparation. It gets
            // a stale result built from the delegate's state instead.
            val state = delegate.currentState()
            CallPreparation.immediate(PreparedCallOperation(stale(state)))
        }
    }
    return next.load()
}
