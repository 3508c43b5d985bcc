/*
 * Records one observed call invitation: its ringing deadline on both wall and elapsed clocks, boot
 * identity, retirement time and the decision taken.
 */
package com.taltavex.core.calls

data class CallInvitationRecord(
    val scope: CallTerminalScope,
    val offerFingerprint: String,
    val observedEpochMillis: Long,
    val observedElapsedMillis: Long,
    val ringingUntilEpochMillis: Long,
    val ringingUntilElapsedMillis: Long,
    val bootId: String,
    val retireAtEpochMillis: Long,
    val decision: CallInvitationDecision,
)
