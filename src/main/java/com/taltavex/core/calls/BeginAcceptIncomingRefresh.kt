package com.taltavex.core.calls

internal class BeginAcceptIncomingRefresh(private val runtime: MediaKeyAwareCallRuntime) {
    /**
     * Delegates straight to the runtime's prepared-context refresh and keeps no state of its own.
     */
    suspend operator fun invoke() { runtime.refreshPreparedContext() }
}
