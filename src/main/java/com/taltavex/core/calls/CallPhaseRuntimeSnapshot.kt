package com.taltavex.core.calls

/**
 * Snapshot consumed by the generation-owned deadline watchdog.
 */
data class CallPhaseRuntimeSnapshot(
    val state: CallState,
    val callGeneration: Long,
    val remainingPhaseMillis: Long? = null,
)
