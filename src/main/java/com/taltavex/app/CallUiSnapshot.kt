/*
 * Holds an immutable snapshot of call UI state; the defaults mean calls are unavailable, not busy,
 * with no error.
 */
package com.taltavex.app

import com.taltavex.core.calls.CallState

internal data class CallUiSnapshot(
    val runtimeIdentity: Any? = null,
    val callState: CallState? = null,
    val callGeneration: Long = 0,
    val callsAvailable: Boolean = false,
    val busy: Boolean = false,
    val error: CallUiFailure? = null,
    val connectedAtElapsedMillis: Long? = null
)
