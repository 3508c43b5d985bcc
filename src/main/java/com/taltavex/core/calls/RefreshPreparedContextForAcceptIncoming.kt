package com.taltavex.core.calls

/**
 * Accepting an incoming call only calls refreshPreparedContext, with no extra steps.
 */
private suspend fun WithdrawalAwareCallRuntime.refreshPreparedContextForAcceptIncoming() {
    refreshPreparedContext()
}
