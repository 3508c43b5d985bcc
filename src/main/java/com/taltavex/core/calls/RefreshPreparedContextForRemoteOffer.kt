package com.taltavex.core.calls

/**
 * A remote offer only calls refreshPreparedContext, with no extra steps.
 */
private suspend fun WithdrawalAwareCallRuntime.refreshPreparedContextForRemoteOffer() {
    refreshPreparedContext()
}
