/*
 * Tracks a peer's wall-clock last-seen time and elapsed-clock online deadline.
 */
package com.taltavex.core.messaging

data class PeerPresence(
    val lastSeenEpochMillis: Long,
    val onlineUntilElapsedMillis: Long
) {
    /**
     * Strictly less-than, so the peer is offline once elapsedMillis reaches the deadline (500 vs
     * 500 gives false).
     */
    fun isOnline(elapsedMillis: Long): Boolean =
        elapsedMillis < onlineUntilElapsedMillis
}
