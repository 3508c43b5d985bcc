package com.taltavex.core.calls

/**
 * Starting an outgoing call only calls refreshPreparedContext, with no extra steps.
 */
private suspend fun WithdrawalAwareCallRuntime.refreshPreparedContextForStartOutgoing() {
    refreshPreparedContext()
}
