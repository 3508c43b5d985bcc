/*
 * Maps each timed call phase to a timeout in milliseconds and rejects out-of-range values at
 * construction, while idle, active and terminated phases get no timeout.
 */
package com.taltavex.core.calls

data class CallPhaseDeadlinePolicy(
    val outgoingDialingMillis: Long = 45_000L,
    val outgoingRingingMillis: Long = 45_000L,
    val incomingRingingMillis: Long = 45_000L,
    val negotiatingMillis: Long = 30_000L,
    val securingMediaMillis: Long = 15_000L
) {
    /**
     * Each of the five timeouts must lie between 10 ms and ten minutes inclusive, or construction
     * throws IllegalArgumentException.
     */
    init {
        listOf(
            outgoingDialingMillis,
            outgoingRingingMillis,
            incomingRingingMillis,
            negotiatingMillis,
            securingMediaMillis
        ).forEach { timeoutMillis ->
            require(timeoutMillis in MIN_TIMEOUT_MILLIS..MAX_TIMEOUT_MILLIS) {
                "Call phase timeout is outside the supported range"
            }
        }
    }

    fun timeoutMillis(phase: CallPhase): Long? =
        when (phase) {
            CallPhase.OUTGOING_DIALING -> outgoingDialingMillis
            CallPhase.OUTGOING_RINGING -> outgoingRingingMillis
            CallPhase.INCOMING_RINGING -> incomingRingingMillis
            CallPhase.NEGOTIATING -> negotiatingMillis
            CallPhase.SECURING_MEDIA -> securingMediaMillis
            // A null here means no deadline is built for these phases.
            CallPhase.IDLE,
            CallPhase.ACTIVE,
            CallPhase.TERMINATED -> null
        }

    private companion object {
        const val MIN_TIMEOUT_MILLIS = 10L
        /**
         * 10 × 60 × 1,000 = 600,000 ms.
         */
        const val MAX_TIMEOUT_MILLIS = 10L * 60L * 1_000L
    }
}
