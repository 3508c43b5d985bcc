package com.taltavex.app

/**
 * Same wrapper form; the application receiver is not used here.
 */
private suspend fun RavenApplication.runDrainMessageReceipts(runtime: RavenRuntime) {
    runtime.drainMessageReceipts()
}
