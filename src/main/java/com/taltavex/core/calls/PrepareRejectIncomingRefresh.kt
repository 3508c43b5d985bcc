package com.taltavex.core.calls

internal class PrepareRejectIncomingRefresh(private val runtime: MediaKeyAwareCallRuntime) {
    /**
     * Only refreshes the runtime's prepared context; nothing is rejected by this call.
     */
    suspend operator fun invoke() { runtime.refreshPreparedContext() }
}
