/*
 * Keeps a retention time that never goes backward. Each call combines a new observation with the
 * previous anchor and returns a new anchor, which the caller stores and passes back on the next
 * call. Within one boot, the effective time advances by at least the elapsed-realtime delta.
 * Otherwise it only stays at or above the last value, and the epoch grows by one.
 */
package com.taltavex.core.messaging

internal object MessageRetentionClock {
    fun advance(
        previous: RetentionClockAnchor?,
        observation: MessageRetentionTimeObservation,
    ): RetentionClockReading {
        require(observation.wallTimeMillis > 0 && observation.elapsedRealtimeMillis >= 0)
        // A boot identity counts only if it has 1 to 128 printable non-space ASCII characters;
        // otherwise it is treated as absent and trustedRuntime is false.
        val boot = observation.bootIdentity
            ?.takeIf { it.length in 1..128 && it.all { char -> char in '!'..'~' } }
        val trustedRuntime = boot != null
        if (previous == null) {
            return RetentionClockReading(
                RetentionClockAnchor(
                    boot = boot,
                    elapsed = observation.elapsedRealtimeMillis,
                    effective = observation.wallTimeMillis,
                    epoch = 1,
                ),
                trustedRuntime,
            )
        }
        // Keeping the epoch below Long.MAX_VALUE means the later epoch + 1 can't overflow.
        require(
            previous.epoch in 1..<Long.MAX_VALUE &&
                previous.effective > 0 &&
                previous.elapsed >= 0,
        )

        // Elapsed realtime that runs backward under the same boot counts as a break in continuity.
        val sameRuntime = trustedRuntime &&
            previous.boot == boot &&
            observation.elapsedRealtimeMillis >= previous.elapsed
        val effective = if (sameRuntime) {
            val elapsed = observation.elapsedRealtimeMillis - previous.elapsed
            if (previous.effective > Long.MAX_VALUE - elapsed) {
                throw MessageRetentionException("RETENTION_CLOCK_INVALID")
            }
            val hardwareElapsed = previous.effective + elapsed
            // For example, a previous effective time of 1000 with elapsed going from 500 to 800
            // gives 1300; a wall time of 1200 yields 1300, while one of 1500 yields 1500.
            maxOf(observation.wallTimeMillis, hardwareElapsed)
        } else {
            // Without a continuous elapsed-realtime reading, only keep the
            // time monotonic relative to the last value.
            maxOf(observation.wallTimeMillis, previous.effective)
        }
        return RetentionClockReading(
            RetentionClockAnchor(
                boot = boot,
                elapsed = observation.elapsedRealtimeMillis,
                effective = effective,
                // Every break in elapsed-realtime continuity consumes one monotonic
                // successor.
                epoch = if (sameRuntime) previous.epoch else previous.epoch + 1,
            ),
            trustedRuntime,
        )
    }
}
