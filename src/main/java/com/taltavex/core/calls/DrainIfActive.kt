/*
 * Runs one drain pass, but only while this worker is the active owner.
 */
package com.taltavex.core.calls

internal suspend fun OwnedCallAcknowledgementWorker.drainIfActive() {
    if (isActiveOwner()) drainOnce()
}
