/*
 * Drives one runtime after startup. While its transport is pending prekey sync, it tries every
 * five seconds to build a replacement. Once a replacement is ready or needs server authorization,
 * and its authorization is current, it launches the swap and waits for cancellation. A ready
 * runtime watches incoming calls instead. Any exception or cancellation tears down alerts, call
 * surfaces, notifications and the runtime, then rethrows.
 */
package com.taltavex.app

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.delay
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch

internal suspend fun RavenApplication.startSyncBody(
    runtime: RavenRuntime,
    incomingAlerts: IncomingCallAlerts,
) {
    try {
        if (runtime.messagingTransportState == MessagingTransportState.PREKEY_SYNC_PENDING) {
            // Keep building replacement runtimes until one can take over from the pending one
            while (currentCoroutineContext().isActive) {
                // Checked again after the delay, so a runtime that comes to need server
                // authorization stops retrying.
                if (runtime.requiresServerAuthorization) awaitCancellation()
                delay(5_000L)
                if (runtime.requiresServerAuthorization) awaitCancellation()
                // Cancellation cannot interrupt creation; null means it threw, so the loop
                // retries.
                val replacement = withContext(NonCancellable) { createReplacementRuntime() }
                if (replacement == null) continue

                val promotable = replacement.messagingTransportState == MessagingTransportState.READY ||
                    replacement.requiresServerAuthorization
                // Activity is rechecked because creation ignored cancellation; for example, a
                // replacement still pending prekey sync is never promotable.
                val promote = currentCoroutineContext().isActive &&
                    promotable &&
                    (!runtime.requiresServerAuthorization || replacement.requiresServerAuthorization) &&
                    replacement.authorizationIsCurrent()

                if (promote) {
                    // Runs in runtimeScope, not as a child of this coroutine.
                    runtimeScope.launch { watchPreKeyRecovery(runtime, replacement) }
                    awaitCancellation()
                }

                // Unpromoted replacements are closed even during cancellation.
                withContext(NonCancellable) { closeReplacedRuntime(replacement) }
            }
        }
        if (runtime.messagingTransportState != MessagingTransportState.READY) {
            awaitCancellation()
        }
        coroutineScope { watchIncomingCalls(runtime, incomingAlerts) }
    } catch (throwable: Throwable) {
        // Clear the shared field only if a newer channel has not replaced it.
        if (incomingAlerts === incomingNotifications) {
            incomingNotifications = null
        }
        incomingAlerts.close()
        incomingCallSurfaces.clear(runtime)
        RavenIncomingCallNotification.clear(this)
        withContext(NonCancellable) { cleanupRuntime(runtime) }
        throw throwable
    }
}

/**
 * The replacement, its prekeys synced, takes the pending runtime's place while that one is still
 * the current runtime.
 */
private suspend fun RavenApplication.watchPreKeyRecovery(runtime: RavenRuntime, replacement: RavenRuntime) =
    replaceRuntimeIfCurrent(runtime, replacement)
