package com.taltavex.app

import com.taltavex.core.calls.IncomingCallSignalSyncResult
import kotlinx.coroutines.sync.withLock

/**
 * Drains the call-signal inbox for a push refresh (see [syncFromPushScope]).
 *
 * Each sync request is serialized on [RavenApplication.callIngressMutex]; the lock is released
 * before waiting for [RavenRuntime.awaitBackgroundCallIngress] and reconciling the call
 * notification.
 */
internal suspend fun syncFromPushCalls(
    runtime: RavenRuntime,
    application: RavenApplication,
): Boolean {
    // With calls unavailable there is nothing to drain, so this counts as success.
    if (!runtime.callsAvailable) return true
    var allSucceeded = true
    while (true) {
        val batch = application.callIngressMutex.withLock {
            runtime.syncIncomingCalls()
        }
        // Any result other than Processed counts as failure and stops paging.
        val summary = (batch as? IncomingCallSignalSyncResult.Processed)?.summary
        if (summary == null || summary.retryableFailures.isNotEmpty()) {
            allSucceeded = false
            break
        }
        // A full page of 100 signals means more may still be pending, so fetch again.
        if (summary.fetched < 100) break
    }
    // A failed ingress wait returns false before the notification is reconciled.
    if (!runtime.awaitBackgroundCallIngress()) return false
    // The notification is reconciled even when an earlier sync step failed.
    return application.reconcilePushCallNotification(runtime) && allSucceeded
}
