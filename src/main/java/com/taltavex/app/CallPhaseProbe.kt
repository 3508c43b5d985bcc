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
