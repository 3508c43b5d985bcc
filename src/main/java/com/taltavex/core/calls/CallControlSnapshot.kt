package com.taltavex.core.calls

/** Immutable call control facts. */
data class CallControlSnapshot(
    val state: CallState,
    val callGeneration: Long,
    val connectedAtElapsedMillis: Long? = null,
)
