/*
 * Packages cleaner.closeReconciliation as a suspending no-argument function that callers can hold
 * and invoke later.
 */
package com.taltavex.app

import com.taltavex.core.messaging.MediaDraftCacheCleaner

internal class MediaMaintenanceCloseReconciliation(
    private val cleaner: MediaDraftCacheCleaner,
) : suspend () -> Unit {
    override suspend fun invoke(): Unit = cleaner.closeReconciliation()
}
