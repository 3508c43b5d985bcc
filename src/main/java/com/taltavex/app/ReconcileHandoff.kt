package com.taltavex.app

/**
 * Returns the push call notification reconciliation result unchanged.
 */
internal suspend fun RavenApplication.reconcileHandoff(runtime: RavenRuntime): Boolean {
    return reconcilePushCallNotification(runtime)
}
