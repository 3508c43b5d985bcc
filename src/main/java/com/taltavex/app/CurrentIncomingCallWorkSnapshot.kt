package com.taltavex.app

import com.taltavex.core.calls.CallPhase
import com.taltavex.core.calls.CallState

internal suspend fun RavenApplication.currentIncomingCallWorkSnapshot(runtime: RavenRuntime): IncomingCallWorkSnapshot {
    val current = isCurrentRuntime(runtime)
    if (!current) return IncomingCallWorkSnapshot(false, null)
    val phase = runtime.currentCallState()?.phase
    // Currency is rechecked after reading the call state, so a runtime replaced meanwhile reports
    // false.
    return IncomingCallWorkSnapshot(isCurrentRuntime(runtime), phase)
}
