package com.taltavex.core.calls

internal class AddPairSignalHandler(
    private val aggregate: ConferencePairRuntimeAggregate,
    private val slot: ConferencePairRuntimeAggregate.Slot,
    private val assembly: LiveWebRtcCallRuntimeAssembly,
) : DurableIncomingCallSignalHandler {
    override suspend fun handle(signal: DurableIncomingCallSignal): DurableCallSignalHandlingResult {
        // Signals for a slot that is no longer current are dropped terminally.
        if (!aggregate.isCurrent(slot)) {
            return DurableCallSignalHandlingResult.TerminalDrop("CONFERENCE_MEMBERSHIP_STALE")
        }
        val result = assembly.signalHandler.handle(signal)
        // Rechecked because the slot may stop being current while handle is suspended.
        if (aggregate.isCurrent(slot)) aggregate.scheduleAccept(slot)
        return result
    }
}
