package com.taltavex.core.calls

internal class BeginStartOutgoingRefresh(private val runtime: MediaKeyAwareCallRuntime) {
    /**
     * Only refreshes the runtime's prepared context and keeps no state of its own.
     */
    suspend operator fun invoke() { runtime.refreshPreparedContext() }
}
