package com.taltavex.core.calls

internal class BeginRemoteAnswerRefresh(private val runtime: MediaKeyAwareCallRuntime) {
    /**
     * Only refreshes the runtime's prepared context; it holds no operation to complete or cancel.
     */
    suspend operator fun invoke() { runtime.refreshPreparedContext() }
}
