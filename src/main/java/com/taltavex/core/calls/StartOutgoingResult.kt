package com.taltavex.core.calls

internal suspend fun startOutgoingResult(
    loaded: LoadedCallPreparation<OutgoingCallStartResult>,
    aggregate: ConferencePairRuntimeAggregate,
    slot: ConferencePairRuntimeAggregate.Slot,
): OutgoingCallStartResult? {
    val prepared = loaded.prepare()
    // A slot that stopped being current during preparation gets cancelled and null.
    if (!aggregate.isCurrent(slot)) {
        prepared.cancel()
        return null
    }
    return prepared.complete()
}
