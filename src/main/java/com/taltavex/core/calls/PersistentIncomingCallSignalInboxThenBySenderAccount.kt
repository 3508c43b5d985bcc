/*
 * Defers to the previous comparator. On a tie, it orders entries by the sender account id string
 * from their CallTerminalScope keys.
 */
package com.taltavex.core.calls

internal class PersistentIncomingCallSignalInboxThenBySenderAccount<T>(private val previous: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val previousCompare: Int = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(((a as Map.Entry<*, *>).key as CallTerminalScope).sender.accountId.value, ((b as Map.Entry<*, *>).key as CallTerminalScope).sender.accountId.value)
    }
}
