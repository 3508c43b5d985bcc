package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

internal suspend fun ConferencePairRuntimeAggregate.finishFailedAddPair(
    slot: ConferencePairRuntimeAggregate.Slot,
    failure: Throwable,
    callId: String,
    peer: MessagingDeviceAddress,
    mediaMode: CallMediaMode,
) {
    slot.platform?.close()
    if (!slot.registrationAttempted) {
        var cleanup: Throwable? = null
        // Two shutdown attempts; only the outcome of the last one is kept.
        repeat(2) {
            cleanup = runCatching { slot.assembly?.shutdown() }.exceptionOrNull()
        }
        if (cleanup == null) {
            synchronized(lock) {
                // Identity check, so a newer slot stored under the same id is left in place.
                if (slots[CallId(callId)] === slot) {
                    slots.remove(CallId(callId))
                    knownIds.remove(CallId(callId))
                }
            }
        } else {
            // Shutdown failed, so the slot is kept but marked terminated.
            slot.phase = CallPhase.TERMINATED
            failure.addSuppressed(checkNotNull(cleanup))
        }
        publish()
        return
    }
    runCatching { removeSlot(slot, false) }.onFailure {
        // Throwable.addSuppressed rejects self-suppression, so the original failure itself is
        // skipped.
        if (it !== failure) failure.addSuppressed(it)
    }
    synchronized(lock) {
        // Keep a terminated state for this call after its slot is removed.
        failedRoutes[CallId(callId)] =
            ConferencePairRuntimeState(
                callId,
                peer,
                mediaMode,
                CallPhase.TERMINATED,
                false,
                true,
                slot.failure,
                null,
            )
    }
    publish()
}
