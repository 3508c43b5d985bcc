/*
 * Computes exponential retry delays from a base delay, capped at a maximum, and checks the
 * settings on construction.
 */
package com.taltavex.core.network

import kotlin.ranges.coerceAtMost

data class DeliveryRetryPolicy(
    val baseDelayMillis: Long = 1_000L,
    val maxDelayMillis: Long = 300_000L,
    val maxAttempts: Int = 8,
) {
    init {
        require(baseDelayMillis > 0L) { "Base retry delay must be positive" }
        require(maxDelayMillis >= baseDelayMillis) { "Max retry delay must be >= base delay" }
        require(maxAttempts in 1..100) { "Max attempts must be 1-100" }
    }

    /**
     * Attempt 1 returns the base delay; with defaults attempt 4 gives 8000 ms, and attempt 10
     * onward gives the 300000 ms cap.
     */
    fun delayForAttempt(attemptCount: Int): Long {
        require(attemptCount > 0) { "Attempt count must be positive" }
        var delay = baseDelayMillis
        // Exponential backoff capped at maxDelayMillis; doubling steps limited to 30
        repeat((attemptCount - 1).coerceAtMost(30)) {
            delay = minOf(maxDelayMillis, delay * 2L)
        }
        return delay
    }
}
