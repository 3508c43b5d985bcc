package com.taltavex.app

import com.taltavex.core.calls.CallControlSnapshot
import com.taltavex.core.calls.CallPhase
import kotlinx.coroutines.delay

/**
 * Holds push work while the call stays ringing, so the process lives until the call is answered,
 * declined or ends. True once it no longer rings; false as soon as the runtime loses authority,
 * checked before and after each snapshot.
 */
internal suspend fun awaitIncomingRingingHandoff(
    call: suspend () -> CallControlSnapshot?,
    authority: () -> Boolean,
): Boolean {
    while (true) {
        if (!authority()) return false
        val phase = call()?.state?.phase
        if (!authority()) return false
        if (phase != CallPhase.INCOMING_RINGING) return true
        delay(250L)
    }
}
