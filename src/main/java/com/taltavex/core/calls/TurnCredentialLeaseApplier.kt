package com.taltavex.core.calls

interface TurnCredentialLeaseApplier {
    /**
     * Applies a validated lease to the call identified by callId.
     */
    suspend fun apply(callId: String, lease: TurnCredentialLease): TurnCredentialApplyResult
}
