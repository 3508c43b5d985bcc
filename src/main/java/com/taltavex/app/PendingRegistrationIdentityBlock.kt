package com.taltavex.app

import com.taltavex.core.network.PendingRegistrationIdentity
import kotlinx.coroutines.sync.withLock

/**
 * Same lock order as provisioning install: outgoingOperationMutex, then protocolMutex.
 */
internal suspend fun RavenRuntime.pendingRegistrationIdentityBlock(): PendingRegistrationIdentity = outgoingOperationMutex.withLock {
    operations.requireOpen()
    protocolMutex.withLock {
        pendingRegistration.identityForResume(BuildConfig.RAVEN_BACKEND_URL)
    }
}
