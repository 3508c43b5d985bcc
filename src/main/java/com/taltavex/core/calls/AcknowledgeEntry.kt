/*
 * Flags the entry's receipt and increments the acknowledged count under the monitor, then calls
 * finishLocal outside the lock.
 */
package com.taltavex.core.calls

internal suspend fun OwnedCallAcknowledgementWorker.acknowledgeEntry(entry: OwnedCallAcknowledgementWorker.Entry) {
    synchronized(monitor) {
        entry.receiptReceived = true
        mutableState.value = mutableState.value.copy(acknowledged = mutableState.value.acknowledged + 1)
    }
    finishLocal(entry)
}
