package com.taltavex.app

private suspend fun RavenApplication.closeRuntimeOrFail(runtime: RavenRuntime) {
    try {
        runtime.closeSafely()
    } catch (error: Exception) {
        val ready = runtimeState.value as? RavenRuntimeState.Ready
        // Only the runtime still published as Ready may be marked Failed.
        if (ready?.runtime === runtime) {
            publishRuntimeState(RavenRuntimeState.Failed(runtimeFailureCode(error)))
        }
    }
}
