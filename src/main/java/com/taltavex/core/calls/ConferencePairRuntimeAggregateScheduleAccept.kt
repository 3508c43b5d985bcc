package com.taltavex.core.calls

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withContext

internal suspend fun ConferencePairRuntimeAggregate.scheduleAccept(
    slot: ConferencePairRuntimeAggregate.Slot,
) {
    try {
        val assembly = checkNotNull(slot.assembly)
        val snapshot = assembly.runtime.actualCallControlSnapshot()
        if (!isCurrent(slot) || snapshot.state.callId != slot.callId || snapshot.state.phase != CallPhase.INCOMING_RINGING) return
        val preparation = assembly.runtime.beginAcceptIncomingIfCurrent(
            slot.callId,
            snapshot.callGeneration,
        )
        val loaded = preparation.load()
        // The slot can go stale while load suspends, so a prepared accept must be cancelled rather
        // than abandoned.
        if (!isCurrent(slot) || !loaded.isCurrent()) {
            loaded.cancel()
            return
        }
        val explicitHandle = ProcessCallMediaPriority.gate.acquireCall(slot)
        slot.priority = explicitHandle
        // The slot is checked again after acquiring priority, and on a stale slot both the
        // prepared accept and the handle are released.
        if (!isCurrent(slot)) {
            loaded.cancel()
            explicitHandle.close()
            return
        }
        val result = withContext(explicitHandle.contextElement()) {
            loadedCallResult(loaded, slot)
        }
        if (result is IncomingCallLocalControlResult.Failed) slot.setFailure(result.code)
        if (result is IncomingCallLocalControlResult.Rejected) slot.setFailure(result.code)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        slot.setFailure("CONFERENCE_LINK_ACCEPT_FAILED")
    } finally {
        // This runs on every exit, including the early returns, so the accepting flag never stays
        // set.
        slot.accepting.set(false)
        refreshStates()
    }
}
