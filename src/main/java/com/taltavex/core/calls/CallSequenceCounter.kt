/*
 * Hands out increasing positive sequence numbers, one per `reserve` call, starting at
 * `firstValue`.
 */
package com.taltavex.core.calls

class CallSequenceCounter(firstValue: Long = 1L) : CallSignalSequenceSource {
    private var nextValue = firstValue

    init {
        require(firstValue > 0L) { "Call sequence must start positive" }
    }

    override fun reserve(): Long {
        val value = nextValue
        // `Long.MAX_VALUE` is never returned, so `value + 1` cannot overflow.
        check(value > 0L && value < Long.MAX_VALUE) { "Call sequence exhausted" }
        nextValue = value + 1
        return value
    }
}
