/*
 * Pairs a retention mode with a duration, which is required even for one-view media.
 */
package com.taltavex.core.messaging

data class MessageRetentionSelection(
    val mode: MessageRetentionMode,
    val ttlMillis: Long,
) {
    init {
        // Only exactly one hour, day or week passes, so 30 minutes (1,800,000 ms) throws
        // IllegalArgumentException.
        require(ttlMillis in ALLOWED_DURATIONS)
    }

    companion object {
        const val HOUR = 60L * 60_000L
        const val DAY = 24L * HOUR
        const val WEEK = 7L * DAY

        val ALLOWED_DURATIONS = setOf(HOUR, DAY, WEEK)
    }
}
