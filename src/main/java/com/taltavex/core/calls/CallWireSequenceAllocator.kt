/*
 * Issues positive signal sequence numbers from one lock-guarded counter shared by all calls, or
 * from a durable reservation function if one is given.
 */
package com.taltavex.core.calls

class CallWireSequenceAllocator(
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
    private val durableReservation: (() -> Long)? = null,
) {
    private val lock = Any()
    private var next: Long = 1L

    fun source(callId: CallId): CallSignalSequenceSource =
        CallSignalSequenceSource { reserve(callId) }

    fun reserve(callId: CallId): Long = synchronized(lock) {
        // Throws before reserving if the clock reads zero or negative.
        validNow()
        // When set, the durable reservation bypasses the counter, and its result must lie in 1
        // until Long.MAX_VALUE.
        durableReservation?.let { reserveDurable ->
            return reserveDurable().also { reserved ->
                check(reserved in 1L until Long.MAX_VALUE) { "Call wire sequence exhausted" }
            }
        }
        // With next at 5, this returns 5 and leaves 6.
        val reserved = next
        check(reserved > 0L && reserved < Long.MAX_VALUE) { "Call wire sequence exhausted" }
        next += 1L
        reserved
    }

    /**
     * Sequences are not tracked per call, so there is nothing to release here.
     */
    fun forget(callId: CallId) = Unit

    private fun validNow(): Long {
        val value = nowEpochMillis()
        if (value <= 0L) throw IllegalStateException("Call wire sequence clock invalid")
        return value
    }
}
