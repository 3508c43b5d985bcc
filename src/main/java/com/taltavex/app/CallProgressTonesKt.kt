@file:JvmName("CallProgressTonesKt")

package com.taltavex.app

import com.taltavex.core.calls.CallPhase
import java.util.concurrent.CancellationException

/**
 * Poll every 250 ms during setup phases, otherwise every second, including null.
 */
internal fun callSignalPollInterval(phase: CallPhase?): Long = when (phase) {
    CallPhase.OUTGOING_DIALING,
    CallPhase.OUTGOING_RINGING,
    CallPhase.INCOMING_RINGING,
    CallPhase.NEGOTIATING,
    CallPhase.SECURING_MEDIA,
    -> 250L
    else -> 1_000L
}

internal suspend fun nextCallSignalPollInterval(readPhase: suspend () -> CallPhase?): Long =
    try {
        callSignalPollInterval(readPhase())
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (expected: Exception) {
        1_000L
    }
