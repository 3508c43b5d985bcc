package com.taltavex.core.calls

internal class BeginRemoteOfferRefresh(private val runtime: MediaKeyAwareCallRuntime) {
    /**
     * Only refreshes the runtime's prepared context; the offer operation is not touched.
     */
    suspend operator fun invoke() { runtime.refreshPreparedContext() }
}
