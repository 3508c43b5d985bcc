package com.taltavex.core.calls

/**
 * Prepares the accept operation and completes it, or cancels it and yields null
 * when the slot is no longer current.
 */
internal suspend fun ConferencePairRuntimeAggregate.scheduleAcceptResult(
    preparation: LoadedCallPreparation<IncomingCallLocalControlResult>,
    slot: ConferencePairRuntimeAggregate.Slot,
): IncomingCallLocalControlResult? {
    val prepared = preparation.prepare()
    // The slot can stop being current while the preparation suspends, so the prepared operation is
    // cancelled, not completed.
    if (!isCurrent(slot)) {
        prepared.cancel()
        return null
    }
    return prepared.complete()
}
