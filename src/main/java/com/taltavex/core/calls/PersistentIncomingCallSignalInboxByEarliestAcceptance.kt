/*
 * Orders map entries whose values hold accepted inbox records by each entry's earliest acceptance
 * time, ascending. Any other element type fails a cast, and an empty collection makes minOf throw.
 */
package com.taltavex.core.calls

internal class PersistentIncomingCallSignalInboxByEarliestAcceptance<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val first = ((a as Map.Entry<*, *>).value as Iterable<*>).minOf {
            (it as PersistentIncomingCallSignalInbox.PersistedRecord.Accepted).acceptedAtEpochMillis
        }

        val second = ((b as Map.Entry<*, *>).value as Iterable<*>).minOf {
            (it as PersistentIncomingCallSignalInbox.PersistedRecord.Accepted).acceptedAtEpochMillis
        }

        return compareValues(first, second)
    }
}
