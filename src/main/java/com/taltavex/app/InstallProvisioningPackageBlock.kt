package com.taltavex.app

import com.taltavex.core.network.BackendProvisioningPackage
import kotlinx.coroutines.sync.withLock

internal suspend fun RavenRuntime.installProvisioningPackageBlock(rawJson: String, nowEpochMillis: Long) {
    outgoingOperationMutex.withLock {
        operations.requireOpen()
        val provisioningPackage = BackendProvisioningPackage.parse(rawJson, nowEpochMillis)
        // Parsing happens outside protocolMutex. Only the save holds it, nested inside
        // outgoingOperationMutex.
        protocolMutex.withLock { backendSessionStore.save(provisioningPackage.toSessionConfiguration()) }
    }
}
