package com.taltavex.app

import com.taltavex.core.calls.CallPhase

/**
 * Whether the runtime asked about is still the application's current one, and its call phase.
 */
internal data class IncomingCallWorkSnapshot(
    val current: Boolean,
    val phase: CallPhase?,
)
