/*
 * Runs an action over and over until the calling coroutine is cancelled, waiting between runs with
 * the supplied delay.
 */
package com.taltavex.app

import com.taltavex.core.network.BackendAuthorizationState
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive

suspend fun runRuntimePollingLane(
    authorizationState: StateFlow<BackendAuthorizationState>,
    includeNetwork: Boolean,
    delayForInterval: suspend () -> Unit,
    action: suspend () -> Unit,
) {
    while (coroutineContext.isActive) {
        // When network is included, each run first suspends until authorization becomes OPEN.
        if (includeNetwork) authorizationState.first { it == BackendAuthorizationState.OPEN }
        try {
            action()
        } catch (failure: CancellationException) {
            throw failure
        } catch (ignored: Exception) {
            // A failed run is skipped; the lane keeps polling.
        }
        delayForInterval()
    }
}
