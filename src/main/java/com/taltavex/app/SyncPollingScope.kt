package com.taltavex.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * Launches every lane as a child of the receiver scope; each pollLane call returns at once, so all
 * lanes run concurrently.
 */
private suspend fun CoroutineScope.syncPollingScope(
    application: RavenApplication,
    runtime: RavenRuntime,
    incomingNotification: IncomingCallAlerts,
) {
    launch { startupSyncLane(runtime = runtime, application = application) }
    pollLane(runtime = runtime, intervalMillis = 5_000, action = runtimeStatusAction(runtime))
    pollLane(runtime = runtime, intervalMillis = 2_000, action = authorizationAction(runtime))
    pollLane(runtime = runtime, intervalMillis = 15_000, action = fallbackRuntimeAction(runtime, application))
    if (runtime.callsAvailable) {
        // The wait is recomputed from a fresh probe each cycle, and callIngressMutex keeps
        // syncIncomingCalls from overlapping other holders of that lock.
        launch {
            runRuntimePollingLane(
                authorizationState = runtime.authorizationState,
                includeNetwork = true,
                delayForInterval = {
                    delay(nextCallSignalPollInterval(callSignalProbe(runtime)))
                },
                action = {
                    application.callIngressMutex.withLock {
                        runtime.syncIncomingCalls()
                    }
                },
            )
        }
    }
    // Local call-surface reconciliation runs without the network lane.
    pollLane(runtime = runtime, intervalMillis = 250, includeNetwork = false) {
        application.reconcileIncomingSurface(
            runtime,
            runtime.actualCallControlSnapshot(),
            incomingNotification,
        )
    }
    // Suspends until the scope is cancelled, which then stops every lane together.
    awaitCancellation()
}

private fun CoroutineScope.pollLane(
    runtime: RavenRuntime,
    intervalMillis: Long,
    includeNetwork: Boolean = true,
    action: suspend () -> Unit,
): Job =
    launch {
        runRuntimePollingLane(
            authorizationState = runtime.authorizationState,
            includeNetwork = includeNetwork,
            delayForInterval = { delay(intervalMillis) },
            action = action,
        )
    }

/**
 * The runtime's polling lanes, from its first ready sync until its sync job is cancelled.
 */
internal suspend fun RavenApplication.watchIncomingCalls(
    runtime: RavenRuntime,
    incomingNotification: IncomingCallAlerts,
) = coroutineScope { syncPollingScope(this@watchIncomingCalls, runtime, incomingNotification) }

/**
 * Messages, synced at once and then every 5 s, every second in a call.
 */
private suspend fun startupSyncLane(runtime: RavenRuntime, application: RavenApplication) =
    application.runPollingLane(runtime)

/**
 * Receipts queued by syncing and reading go out, and sends left pending are retried.
 */
private fun runtimeStatusAction(runtime: RavenRuntime): suspend () -> Unit = {
    runtime.drainMessageReceipts()
    runtime.retryPendingOutgoing()
}

/**
 * Lists the account's devices: the server answers only a device it still accepts, and its refusal
 * turns the runtime's authorization to AUTH_REQUIRED.
 */
private fun authorizationAction(runtime: RavenRuntime): suspend () -> Unit = {
    runtime.accountDevicesApi?.listDevices()
}

/**
 * With no realtime presence channel, contacts' presence is polled instead.
 */
private fun fallbackRuntimeAction(runtime: RavenRuntime, application: RavenApplication): suspend () -> Unit = {
    application.runContactPresenceSync(runtime)
}
