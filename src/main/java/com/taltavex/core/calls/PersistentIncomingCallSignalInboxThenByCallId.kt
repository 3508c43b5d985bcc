/*
 * A chained comparator that returns the previous comparator's result. Only on a tie does it order
 * entries by the call id string of their CallTerminalScope keys.
 */
package com.taltavex.core.calls

internal class PersistentIncomingCallSignalInboxThenByCallId<T>(private val previous: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val previousCompare: Int = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(((a as Map.Entry<*, *>).key as CallTerminalScope).callId.value, ((b as Map.Entry<*, *>).key as CallTerminalScope).callId.value)
    }
}
