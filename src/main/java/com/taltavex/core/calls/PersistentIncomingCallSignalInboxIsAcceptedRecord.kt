/*
 * Since the predicate takes Any?, null or any other value simply yields false.
 */
package com.taltavex.core.calls

/** Matches only accepted signal records. */
internal object PersistentIncomingCallSignalInboxIsAcceptedRecord : Function1<Any?, Boolean> {
    override fun invoke(it: Any?): Boolean = it is PersistentIncomingCallSignalInbox.PersistedRecord.Accepted
}
