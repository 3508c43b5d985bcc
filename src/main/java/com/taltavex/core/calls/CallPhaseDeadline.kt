/*
 * Holds one phase deadline as an elapsed-clock expiry bound to a call, phase and generations.
 */
package com.taltavex.core.calls

data class CallPhaseDeadline internal constructor(
    val callId: CallId,
    val phase: CallPhase,
    val callGeneration: Long,
    val observedGeneration: Long,
    val expiresAtElapsedMillis: Long
)
