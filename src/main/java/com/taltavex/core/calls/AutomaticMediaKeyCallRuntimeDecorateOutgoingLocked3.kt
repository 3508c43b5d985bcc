package com.taltavex.core.calls

/** Annule l'opération préparée puis signale l'annulation du jeton, y compris lorsque l'annulation échoue. */
internal suspend fun AutomaticMediaKeyCallRuntime.decorateOutgoingLocked(
    operation: PreparedCallOperation<OutgoingCallStartResult>,
    token: AutomaticMediaKeyCallRuntime.LiveToken,
) {
    try {
        operation.cancel()
    } catch (failure: Throwable) {
        // The token is marked cancelled even when cancel() throws, before the failure is rethrown.
        failCancelled(token)
        throw failure
    }
    failCancelled(token)
}
