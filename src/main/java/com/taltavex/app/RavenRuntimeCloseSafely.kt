package com.taltavex.app

import kotlinx.coroutines.sync.withLock

internal suspend fun RavenRuntime.closeSafely() {
    val drainFailure = runCatching {
        try {
            attachments?.retirePreparedPublicationsAfterDrain()
        } finally {
            // Draft cleanup runs even when retiring prepared publications throws; any failure here
            // is held until the database is closed.
            mediaDraftOwner.cleanupAfterDrain(mediaCacheCleaner)
        }
    }.exceptionOrNull()
    chatFeatures?.closeServicesAfterDrain()
    // The database is closed under the protocol lock even when draining or reconciliation fails.
    val reconciliationFailure = runCatching { mediaCacheCleaner.closeReconciliation() }.exceptionOrNull()
    // A reconciliation failure is rethrown in preference to a drain failure, which is then
    // dropped.
    if (reconciliationFailure != null) {
        protocolMutex.withLock { database.close() }
        throw reconciliationFailure
    }
    drainFailure?.let {
        protocolMutex.withLock { database.close() }
        throw it
    }
    protocolMutex.withLock { database.close() }
}
