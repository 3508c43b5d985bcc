package com.taltavex.core.calls

import kotlinx.coroutines.sync.withLock

internal suspend fun AutomaticMediaKeyCallRuntime.decorateRecoverableAnswerLockedOperation(
    lower: PreparedCallOperation<IncomingCallLocalControlResult>,
    token: AutomaticMediaKeyCallRuntime.LiveToken,
    binding: AutomaticMediaKeyCallRuntime.PreparationBinding,
): IncomingCallLocalControlResult {
    // Completes outside the mutex; whether the token is still current is checked under the lock
    // afterwards.
    val completed = lower.complete()

    if (completed is IncomingCallLocalControlResult.Applied) {
        mutex.withLock {
            if (isCurrentLocked(token)) {
                token.incomingAnswerComplete = true
            }
        }
        flushIncomingIce(token)
    }

    // Cleanup runs whatever the outcome, including a rejected result.
    guardedCleanup(binding.token)

    // An applied answer whose token is no longer current is reported as stale.
    return mutex.withLock {
        // Checked again because the token can be replaced while flushing and cleanup run unlocked.
        if (completed is IncomingCallLocalControlResult.Applied && !isCurrentLocked(token)) {
            IncomingCallLocalControlResult.Rejected(
                "CALL_OPERATION_STALE",
                delegate.currentState(),
            )
        } else {
            completed
        }
    }
}
