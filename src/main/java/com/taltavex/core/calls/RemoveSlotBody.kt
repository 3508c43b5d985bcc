package com.taltavex.core.calls

import kotlinx.coroutines.sync.withLock

/**
 * Tears down a conference slot under its close mutex, keeping the first failure and
 * rethrowing it once the slot state has been published.
 */
internal suspend fun ConferencePairRuntimeAggregate.removeSlotBody(slot: ConferencePairRuntimeAggregate.Slot, endOriginal: Boolean) {
    slot.closeMutex.withLock {
        // A completed teardown makes repeat calls no-ops. After a failure the flag stays false, so
        // a later call retries.
        if (slot.closeComplete) return@withLock
        var failure: Throwable? = null
        val terminal = if (slot.original && !endOriginal) null else runCatching {
            // The attempt is kept on the slot, so a retry reuses it instead of beginning a second
            // terminal commit. It is cleared only once the commit succeeds.
            slot.terminalAttempt
                ?: terminalDispositions.beginTerminalCommit(slot.peer, slot.callId).also {
                    slot.terminalAttempt = it
                }
        }.onFailure { failure = it }.getOrNull()
        try {
            if (slot.original && endOriginal) {
                signalMux.retireOriginal(slot.callId, slot.peer)
            } else {
                slot.registration?.close()
            }
        } catch (problem: Throwable) {
            // Only the first failure is kept. Later steps still run.
            failure = failure ?: problem
        }
        terminal?.let { attempt ->
            try {
                terminalDispositions.commitTerminal(attempt)
                slot.terminalAttempt = null
            } catch (problem: Throwable) {
                failure = failure ?: problem
            }
        }
        try {
            val assembly = slot.assembly
            if (assembly != null) {
                if (!slot.original) {
                    assembly.shutdown()
                } else if (endOriginal) {
                    val outcome = assembly.runtime.prepareHangupIfCurrent(slot.callId, slot.generation)
                    scheduleTerminalNotification {
                        outcome.complete()
                    }
                }
            }
        } catch (problem: Throwable) {
            failure = failure ?: problem
        } finally {
            // The priority is released even when the assembly step throws.
            slot.priority?.close()
        }
        if (failure == null) {
            slot.closeComplete = true
            // The slot is removed only if the map still holds this exact instance, so a newer slot
            // under the same callId stays.
            synchronized(lock) { if (slots[slot.callId] === slot) slots.remove(slot.callId) }
        } else {
            slot.failure = "CONFERENCE_LINK_TEARDOWN_FAILED"
        }
        // State is published before rethrowing, so observers see the failure marker.
        publish()
        failure?.let { throw it }
    }
}
