package com.taltavex.app

import com.taltavex.core.calls.CallPhase

/**
 * A conference reports ACTIVE; null means no snapshot or no state.
 */
private suspend fun RavenRuntime.currentCallPhase(): CallPhase? =
    if (conferenceInProgress) {
        CallPhase.ACTIVE
    } else {
        actualCallControlSnapshot()?.state?.phase
    }

/**
 * The phase that paces the call-signal lane, read afresh at each call.
 */
internal fun callSignalProbe(runtime: RavenRuntime): suspend () -> CallPhase? = { runtime.currentCallPhase() }
