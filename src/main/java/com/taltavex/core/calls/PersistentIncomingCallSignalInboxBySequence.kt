/*
 * Compares two values as accepted inbox records by their frame's sequence; a value of any other
 * type, or null, makes the cast throw.
 */
package com.taltavex.core.calls

internal class PersistentIncomingCallSignalInboxBySequence<T> : Comparator<Any?> {
    /**
     * Accepted records are ordered by frame sequence.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues((a as PersistentIncomingCallSignalInbox.PersistedRecord.Accepted).frame.sequence, (b as PersistentIncomingCallSignalInbox.PersistedRecord.Accepted).frame.sequence)
}
