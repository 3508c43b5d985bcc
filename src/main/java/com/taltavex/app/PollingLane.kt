package com.taltavex.app

import com.taltavex.core.calls.CallPhase
import kotlinx.coroutines.delay

private suspend fun RavenApplication.runPollingLane(runtime: RavenRuntime) {
    runRuntimePollingLane(
        runtime.authorizationState,
        true,
        {
            // A conference counts as active outright; otherwise a null snapshot or state counts as
            // idle, giving the 5000 ms delay.
            val active = if (runtime.conferenceInProgress) {
                true
            } else {
                runtime.actualCallControlSnapshot()?.state?.phase == CallPhase.ACTIVE
            }
            // Poll more often while a call is active.
            delay(if (active) 1000L else 5000L)
        },
        { syncMessages(runtime) },
    )
}
