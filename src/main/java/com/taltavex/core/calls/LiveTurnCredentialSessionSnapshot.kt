/*
 * Ties a TURN credential lease to one call and session generation.
 */
package com.taltavex.core.calls

data class LiveTurnCredentialSessionSnapshot(
    val callId: CallId,
    val sessionGeneration: Long,
    val lease: TurnCredentialLease,
)
