package com.taltavex.core.calls

internal suspend fun AutomaticMediaKeyCallRuntime.decorateRecoverableAnswerLockedCancel(
    lower: PreparedCallOperation<IncomingCallLocalControlResult>,
    token: AutomaticMediaKeyCallRuntime.LiveToken,
) {
    try {
        lower.cancel()
    } finally {
        // Runs even if cancel throws, so the token is always failed.
        failCancelled(token)
    }
}
