package com.taltavex.core.calls

/**
 * Rejecting an incoming call only calls refreshPreparedContext, with no extra steps.
 */
private suspend fun WithdrawalAwareCallRuntime.refreshPreparedContextForRejectIncoming() {
    refreshPreparedContext()
}
