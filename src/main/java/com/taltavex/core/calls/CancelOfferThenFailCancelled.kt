package com.taltavex.core.calls

/** Prepared-offer rollback: cancel the offer operation, then fail the token as cancelled. */
internal suspend fun cancelOfferThenFailCancelled(
    operation: PreparedCallOperation<IncomingCallOfferResult>,
    runtime: AutomaticMediaKeyCallRuntime,
    token: AutomaticMediaKeyCallRuntime.LiveToken,
) {
    // The token is failed whether or not the cancel succeeds; a cancel failure is rethrown afterwards.
    try {
        operation.cancel()
    } catch (error: Throwable) {
        runtime.failCancelled(token)
        throw error
    }
    // Runs only after a successful cancel, so failCancelled is called exactly once on either path.
    runtime.failCancelled(token)
}
