/*
 * Turns call state changes into persisted history rows, one per peer-and-call key, and publishes
 * them as a sorted list. activate loads stored rows once and closes any left open, after which
 * onStateChanged creates, connects and ends the row of the tracked call. Each change lands in the
 * map and the dirty set, and flushAndPublish then saves and publishes. State changes are ignored
 * until activate has run.
 */
package com.taltavex.core.calls

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Tracks call state changes as persisted call history entries. */
class CallHistoryJournal(
    private val store: CallHistoryStore,
    private val epochMillis: () -> Long = { System.currentTimeMillis() },
    private val elapsedMillis: () -> Long = { System.nanoTime() / 1_000_000L },
    recoverOnCreate: Boolean = true,
) : CallStateObserver {
    private val rows = LinkedHashMap<String, CallHistoryEntry>()
    // Keys changed but not yet saved, kept in insertion order so saves are attempted in the order
    // changes happened.
    private val dirty = linkedSetOf<String>()
    private var activated = false
    // Never reset, so after a failed load no save is attempted and storage stays reported failed.
    private var loadFailed = false
    private var currentKey: String? = null
    // Monotonic reading taken at connect, so the duration does not depend on wall-clock changes.
    private var connectedElapsed: Long? = null

    private val mutableEntries = MutableStateFlow<List<CallHistoryEntry>>(emptyList())
    val entries: StateFlow<List<CallHistoryEntry>> = mutableEntries.asStateFlow()
    private val mutableStorageFailed = MutableStateFlow(false)
    /** True when loading failed or some changed entries could not be saved yet. */
    val storageFailed: StateFlow<Boolean> = mutableStorageFailed.asStateFlow()

    init { if (recoverOnCreate) activate() }

    @Synchronized fun activate() {
        if (activated) return
        activated = true
        // Clamped so that recorded timestamps are at least 1 even if the clock reports 0 or less.
        val now = epochMillis().coerceAtLeast(1L)
        val loaded = try { store.load() } catch (_: Exception) { loadFailed = true; emptyList() }
        // A stored row with no end is closed: it ends now but never before its connect or start
        // time (started 5000, now 3000 gives 5000), and its outcome depends on whether it
        // connected and on its direction.
        loaded.forEach { stored ->
            val recovered = if (stored.endedAtEpochMillis == null) stored.copy(
                endedAtEpochMillis = maxOf(now, stored.connectedAtEpochMillis ?: stored.startedAtEpochMillis),
                outcome = when {
                    stored.connectedAtEpochMillis != null -> CallHistoryOutcome.INTERRUPTED
                    stored.direction == CallHistoryDirection.INCOMING -> CallHistoryOutcome.MISSED
                    else -> CallHistoryOutcome.CANCELLED
                },
                recovered = true,
            ) else stored
            rows[recovered.key] = recovered
            // Only rows changed by recovery are saved again.
            if (recovered != stored) dirty += recovered.key
        }
        flushAndPublish()
    }

    @Synchronized override fun onStateChanged(state: CallState) {
        if (!activated) return
        val callId = state.callId
        val peer = state.peerAccountId
        // Missing ids or IDLE clears tracking without ending the row.
        if (callId == null || peer == null || state.phase == CallPhase.IDLE) {
            currentKey = null; connectedElapsed = null; flushAndPublish(); return
        }
        // The NUL separator keeps peer and call ids from running together before hashing.
        val key = "${peer.value}\u0000${callId.value}".historyDigest()
        val now = epochMillis().coerceAtLeast(1L)
        if (state.phase == CallPhase.OUTGOING_DIALING || state.phase == CallPhase.INCOMING_RINGING) {
            val direction = if (state.phase == CallPhase.INCOMING_RINGING) CallHistoryDirection.INCOMING else CallHistoryDirection.OUTGOING
            val old = rows[key]
            // A row is created only when none exists, or when a recovered row of the same
            // direction is replaced; the replacement keeps the original start time.
            if (old == null || (old.recovered && old.direction == direction)) {
                rows[key] = CallHistoryEntry(
                    callId, peer.value, direction, checkNotNull(state.mediaMode),
                    startedAtEpochMillis = old?.startedAtEpochMillis ?: now,
                )
                dirty += key
            }
            if (currentKey != key) { currentKey = key; connectedElapsed = null }
        }
        var entry = rows[key] ?: return flushAndPublish()
        // Ended rows and states for an untracked key change nothing here, though pending saves are
        // still retried.
        if (entry.endedAtEpochMillis != null || currentKey != key) return flushAndPublish()
        if (state.phase == CallPhase.ACTIVE && entry.connectedAtEpochMillis == null) {
            connectedElapsed = elapsedMillis()
            entry = entry.copy(connectedAtEpochMillis = maxOf(now, entry.startedAtEpochMillis))
            rows[key] = entry; dirty += key
        }
        if (state.phase == CallPhase.TERMINATED) {
            // Connected calls count as COMPLETED only after a hangup by either side; unconnected
            // ones are checked in order, so a rejected incoming call is DECLINED, not MISSED.
            val outcome = if (entry.connectedAtEpochMillis != null) {
                if (state.endReason == CallEndReason.LOCAL_HANGUP || state.endReason == CallEndReason.REMOTE_HANGUP) CallHistoryOutcome.COMPLETED else CallHistoryOutcome.INTERRUPTED
            } else when {
                state.endReason == CallEndReason.REJECTED -> CallHistoryOutcome.DECLINED
                entry.direction == CallHistoryDirection.INCOMING -> CallHistoryOutcome.MISSED
                state.endReason == CallEndReason.LOCAL_HANGUP -> CallHistoryOutcome.CANCELLED
                state.endReason == CallEndReason.TIMEOUT || state.endReason == CallEndReason.REMOTE_HANGUP -> CallHistoryOutcome.NO_ANSWER
                else -> CallHistoryOutcome.FAILED
            }
            // Zero when no connect was seen for the tracked key; a connect at 10000 and end at
            // 12500 give 2500.
            val duration = connectedElapsed?.let { (elapsedMillis() - it).coerceAtLeast(0L) } ?: 0L
            rows[key] = entry.copy(endedAtEpochMillis = maxOf(now, entry.connectedAtEpochMillis ?: entry.startedAtEpochMillis), durationMillis = duration, outcome = outcome)
            dirty += key
        }
        flushAndPublish()
    }

    // A row leaves the dirty set only after its save succeeds; the first failure stops the pass
    // and leaves the rest for the next call.
    private fun flushAndPublish() {
        val iterator = dirty.iterator()
        while (iterator.hasNext()) {
            val key = iterator.next()
            if (loadFailed) break
            try { store.save(checkNotNull(rows[key])); iterator.remove() }
            catch (_: Exception) { break }
        }
        mutableStorageFailed.value = loadFailed || dirty.isNotEmpty()
        // Newest start first, with ties ordered by key.
        mutableEntries.value = rows.values.sortedWith(compareByDescending<CallHistoryEntry> { it.startedAtEpochMillis }.thenBy { it.key })
    }
}
