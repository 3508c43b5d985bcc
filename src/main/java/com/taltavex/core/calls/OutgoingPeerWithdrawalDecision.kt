/*
 * These are the results OutgoingPeerWithdrawalTracker.withdraw returns when a peer device
 * withdraws from an outgoing call.
 */
package com.taltavex.core.calls

sealed interface OutgoingPeerWithdrawalDecision {
    data object ContinueWaiting : OutgoingPeerWithdrawalDecision
    data object TerminateAllWithdrawn : OutgoingPeerWithdrawalDecision
    data object TerminateSelectedPeer : OutgoingPeerWithdrawalDecision
    data object RejectWrongDevice : OutgoingPeerWithdrawalDecision
}
