/*
 * Suspending single-method contract that applies a credential lease to a call.
 */
package com.taltavex.core.calls

fun interface TurnCredentialLeaseApplier {
    suspend fun apply(callId: CallId, lease: TurnCredentialLease): TurnCredentialApplyResult
}
