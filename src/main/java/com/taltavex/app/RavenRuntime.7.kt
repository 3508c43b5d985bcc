/*
 * Holds one runtime's services: the encrypted database from the identity handle, a backend session
 * store, and optional backend APIs and session state.
 */
package com.taltavex.app

import com.taltavex.core.network.AuthenticatedCallSignalingApi
import com.taltavex.core.network.ContactPresenceApi
import com.taltavex.core.database.RavenEncryptedDatabase
import com.taltavex.core.network.AccountDevicesApi
import com.taltavex.core.network.BackendAuthorizationSession
import com.taltavex.core.network.BackendSessionConfiguration
import com.taltavex.core.network.SqlCipherBackendSessionStore
import java.io.Closeable

/**
 * Parameters without val are not kept as fields and are only reachable from initializers; nullable
 * ones may be absent.
 */
internal class RavenRuntime private constructor(
    identity: RavenIdentityHandle,
    internal val backendSessionStore: SqlCipherBackendSessionStore,
    callGateway: AuthenticatedCallSignalingApi?,
    private val capturedSession: BackendSessionConfiguration?,
    presenceRegistry: ContactPresenceApi,
    presenceRealtimeClient: BackendPresenceRealtimeClient,
    private val accountDevices: AccountDevicesApi?,
    private val authorization: BackendAuthorizationSession?,
) : Closeable {
    /**
     * Read once at construction and stored.
     */
    internal val database: RavenEncryptedDatabase = identity.database
}
