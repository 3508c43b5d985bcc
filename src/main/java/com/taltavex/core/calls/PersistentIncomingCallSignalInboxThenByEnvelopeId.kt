/*
 * Wraps a previous comparator: a nonzero result from it stands as is, and only on a tie are both
 * values cast to accepted records and compared by server envelope id.
 */
package com.taltavex.core.calls

internal class PersistentIncomingCallSignalInboxThenByEnvelopeId<T>(private val previous: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val previousCompare: Int = previous.compare(a, b)
        // Records with equal sequences are ordered by serverEnvelopeId.
        return if (previousCompare != 0) previousCompare else compareValues((a as PersistentIncomingCallSignalInbox.PersistedRecord.Accepted).serverEnvelopeId, (b as PersistentIncomingCallSignalInbox.PersistedRecord.Accepted).serverEnvelopeId)
    }
}
