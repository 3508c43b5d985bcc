package com.taltavex.app

/**
 * Wraps the runtime retry as a RavenApplication extension, like the other steps.
 */
private suspend fun RavenApplication.runRetryPendingOutgoing(runtime: RavenRuntime) {
    runtime.retryPendingOutgoing()
}
