/*
 * Records call signal IDs with an expiry and says whether each is new: markIfNew drops expired
 * entries, refuses a duplicate, then evicts the oldest insertions to stay under capacity.
 */
package com.taltavex.core.calls

import java.util.LinkedHashMap

/** Thread-safe ledger. Entries are expiry bound and capacity bound. */
class InMemoryCallSignalReplayLedger(
    private val maxEntries: Int = 2_048,
) : CallSignalReplayLedger {
    private val seen = LinkedHashMap<CallSignalId, Long>()

    init {
        require(maxEntries in 32..16_384) { "Replay ledger capacity out of range" }
    }

    @Synchronized
    override fun markIfNew(
        signalId: CallSignalId,
        expiresAtEpochMillis: Long,
        nowEpochMillis: Long,
    ): Boolean {
        seen.entries.removeIf { (_, expires) -> expires <= nowEpochMillis }
        if (seen.containsKey(signalId)) return false
        // Evicts in insertion order, so with all slots full the earliest-marked ID goes even if it
        // expires later.
        while (seen.size >= maxEntries) {
            val oldest = seen.entries.firstOrNull() ?: break
            seen.remove(oldest.key)
        }
        seen[signalId] = expiresAtEpochMillis
        return true
    }
}
