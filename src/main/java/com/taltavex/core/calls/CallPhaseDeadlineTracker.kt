/*
 * Turns runtime call snapshots into at most one pending deadline and checks whether that deadline
 * has fired. Each snapshot goes to observe, which restarts the deadline from the policy when the
 * call id, phase or call generation changes. The returned deadline is later handed back to
 * isExpired and consume. An internal counter, bumped on each change and on clear, keeps deadlines
 * from earlier phases unequal even when their other fields match.
 */
package com.taltavex.core.calls

/**
 * Tracks one deadline for the current call phase.
 *
 * The tracker is deliberately generation-bound. A stale scheduled callback may
 * report that the old deadline expired, but [isExpired] always evaluates the
 * current phase against the runtime state supplied by the caller.
 */
class CallPhaseDeadlineTracker(
    private val policy: CallPhaseDeadlinePolicy
) {
    private var generation = 0L
    private var activeDeadline: CallPhaseDeadline? = null
    private var observedCallId: CallId? = null
    private var observedPhase: CallPhase = CallPhase.IDLE
    private var observedRuntimeGeneration = 0L

    fun observe(
        snapshot: CallPhaseRuntimeSnapshot,
        elapsedMillis: Long
    ): CallPhaseDeadline? {
        val state = snapshot.state
        val sameCallPhase =
            snapshot.callGeneration == observedRuntimeGeneration &&
                state.callId == observedCallId &&
                state.phase == observedPhase

        // Repeated snapshots of the same phase keep the held deadline, and a consumed deadline
        // stays null until the phase changes.
        if (!sameCallPhase) {
            generation = nextGeneration(generation)
            observedCallId = state.callId
            observedPhase = state.phase
            observedRuntimeGeneration = snapshot.callGeneration
            activeDeadline = buildDeadline(
                snapshot = snapshot,
                elapsedRealtimeMillis = elapsedMillis,
                observedGeneration = generation
            )
        }

        // A service-reported remaining time can only shorten the deadline. For example, at elapsed
        // 1,000 with a 45,000 ms policy the deadline is 46,000, a report of 5,000 lowers it to
        // 6,000, and a report of 60,000 leaves it unchanged. Negative values throw.
        snapshot.remainingPhaseMillis?.let { serviceRemainingMillis ->
            require(serviceRemainingMillis >= 0L)
            val serviceDeadline = Math.addExact(
                elapsedMillis,
                serviceRemainingMillis
            )
            activeDeadline?.let { deadline ->
                if (serviceDeadline < deadline.expiresAtElapsedMillis) {
                    activeDeadline = deadline.copy(
                        expiresAtElapsedMillis = serviceDeadline
                    )
                }
            }
        }

        return activeDeadline
    }

    fun isExpired(
        snapshot: CallPhaseRuntimeSnapshot,
        elapsedMillis: Long,
        expected: CallPhaseDeadline
    ): Boolean {
        // Only the exact deadline held now counts, so a consumed copy or one later shortened
        // returns false.
        val current = activeDeadline ?: return false
        if (current != expected) {
            return false
        }

        val state = snapshot.state
        return snapshot.callGeneration == expected.callGeneration &&
            state.callId == expected.callId &&
            state.phase == expected.phase &&
            elapsedMillis >= expected.expiresAtElapsedMillis
    }

    /**
     * Clears only a matching deadline, so a late callback cannot drop a newer one.
     */
    fun consume(expected: CallPhaseDeadline) {
        if (activeDeadline == expected) {
            activeDeadline = null
        }
    }

    fun clear() {
        generation = nextGeneration(generation)
        observedCallId = null
        observedPhase = CallPhase.IDLE
        // Long.MIN_VALUE makes the next snapshot count as a new phase even when it is idle with no
        // call id.
        observedRuntimeGeneration = Long.MIN_VALUE
        activeDeadline = null
    }

    private fun buildDeadline(
        snapshot: CallPhaseRuntimeSnapshot,
        elapsedRealtimeMillis: Long,
        observedGeneration: Long
    ): CallPhaseDeadline? {
        val state = snapshot.state
        // A snapshot with no call id or an untimed phase yields no deadline.
        val callId = state.callId ?: return null
        val timeoutMillis = policy.timeoutMillis(state.phase) ?: return null
        return CallPhaseDeadline(
            callId = callId,
            phase = state.phase,
            callGeneration = snapshot.callGeneration,
            observedGeneration = observedGeneration,
            expiresAtElapsedMillis = try {
                Math.addExact(elapsedRealtimeMillis, timeoutMillis)
            } catch (overflow: ArithmeticException) {
                throw IllegalStateException(
                    "Call deadline clock overflow",
                    overflow
                )
            }
        )
    }

    private fun nextGeneration(current: Long): Long {
        // Throws IllegalStateException rather than wrapping past Long.MAX_VALUE.
        check(current < Long.MAX_VALUE) {
            "Call deadline generation exhausted"
        }
        return current + 1L
    }
}
