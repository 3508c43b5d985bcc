/*
 * Stamps each call snapshot with the elapsed time at which that call first became ACTIVE, so the
 * stamp stays fixed across later snapshots of the same call. formatCallDuration renders a
 * millisecond span as a clock string.
 */
package com.taltavex.app

import com.taltavex.core.calls.CallControlSnapshot
import com.taltavex.core.calls.CallId
import com.taltavex.core.calls.CallPhase
import java.util.Locale

internal class CallDurationClock(private val elapsedMillis: () -> Long) {
    /**
     * Call id plus call generation; a new generation counts as a new call even with the same id.
     */
    private var identity: Pair<CallId?, Long>? = null
    private var connected: Long? = null

    @Synchronized
    fun observe(snapshot: CallControlSnapshot): CallControlSnapshot {
        val nextIdentity = snapshot.state.callId to snapshot.callGeneration
        // A new call or an IDLE phase clears the stamp.
        if (nextIdentity != identity || snapshot.state.phase == CallPhase.IDLE) {
            identity = nextIdentity
            connected = null
        }
        // Only the first ACTIVE snapshot takes a time; later phases of the same call keep it.
        if (snapshot.state.phase == CallPhase.ACTIVE && connected == null) {
            connected = elapsedMillis()
        }
        return snapshot.copy(connectedAtElapsedMillis = connected)
    }
}

/**
 * Negative input clamps to zero. For example, 3_725_000 ms is 3725 s, giving "1:02:05", while
 * 59_999 ms gives "00:59".
 */
internal fun formatCallDuration(milliseconds: Long): String {
    val seconds = milliseconds.coerceAtLeast(0L) / 1000L
    return if (seconds >= 3600L) {
        String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600L, seconds / 60L % 60L, seconds % 60L)
    } else {
        String.format(Locale.ROOT, "%02d:%02d", seconds / 60L, seconds % 60L)
    }
}
