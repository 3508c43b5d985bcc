package com.taltavex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun RavenRuntime.closeSafely() {
    // Every shutdown step still runs if an earlier one fails; the most recent failure is rethrown at the end.
    var failure: Throwable? = null
    runCatching {
        // The node, media service and stores close on the IO dispatcher, in this order.
        withContext(Dispatchers.IO) {
            nodeHandle?.let { (it as NostrNodeHandle).close() }
            mediaService?.stopAndJoin()
            recoveryStore?.close()
            messageStore?.close()
            securityStorage?.close()
        }
    }.onFailure { failure = it }
    // These steps run on the caller's dispatcher, after the IO block has finished or failed.
    runCatching { contentMaintenance?.stopAndJoin() }.onFailure { failure = it }
    runCatching { callRuntimeOwner?.shutdown() }.onFailure { failure = it }
    conferenceControl?.close()
    chatFeatures?.stopWorkersAndJoin()
    mediaMaintenance.stopAndJoin()
    failure?.let { throw it }
}
