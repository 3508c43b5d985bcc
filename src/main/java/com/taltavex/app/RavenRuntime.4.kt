package com.taltavex.app

import android.content.Context
import com.taltavex.core.database.RavenEncryptedDatabase
import com.taltavex.core.messaging.PeerPresence
import com.taltavex.core.network.AccountDeviceNoticeActions
import com.taltavex.core.network.AccountDeviceNoticeController
import com.taltavex.core.network.AccountDevicesApi
import com.taltavex.core.network.BackendAuthorizationLease
import com.taltavex.core.network.BackendAuthorizationProbe
import com.taltavex.core.network.BackendAuthorizationSession
import com.taltavex.core.network.BackendSessionConfiguration
import com.taltavex.core.network.PendingPublicRegistrationManager
import com.taltavex.core.network.SqlCipherAccountDeviceNoticeStore
import com.taltavex.core.network.SqlCipherBackendAuthorizationStore
import com.taltavex.core.network.SqlCipherBackendSessionStore
import com.taltavex.core.network.SqlCipherPendingPublicRegistrationStore
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

class RavenRuntime private constructor(
    private val accountDevices: AccountDevicesApi?,
    internal val callRuntimeOwner: RavenCallRuntimeOwner?,
    internal val operations: RuntimeOperationGate,
    internal val backendSessionStore: SqlCipherBackendSessionStore,
    internal val database: RavenEncryptedDatabase,
    private val draftProfileKey: RuntimeDraftProfileKey?,
    internal val mediaDraftOwner: RuntimeMediaDraftOwner,
    private val capturedSession: BackendSessionConfiguration?,
    private val authorizationStore: SqlCipherBackendAuthorizationStore?,
    private var authorizationLease: BackendAuthorizationLease?,
    private val authorizationProbe: BackendAuthorizationProbe?,
    private val authorization: BackendAuthorizationSession,
    internal val contactPresence: RuntimeContactPresence?,
    internal val closed: AtomicBoolean,
    private val draftOwner: RuntimeDraftOwner,
    val accountDevicesApi: AccountDevicesApi,
) : Closeable {
    private var acceptedAuthorizationRetry = false

    internal val peerPresence: StateFlow<Map<String, PeerPresence>>? get() = contactPresence?.peers
    internal suspend fun syncContactPresence(foreground: Boolean) = operations.runIfOpen {
        if (networkReady) contactPresence?.sync(foreground)
    }

    internal suspend fun acquireAuthorizationRetirement():
        RuntimeAuthorizationRetirement? {
        if (closed.get() || !requiresServerAuthorization) return null
        callRuntimeOwner?.let { return it.acquireAuthorizationRetirement() }
        // Without a call owner, isCurrent rechecks closed state and authorization at each call,
        // and release has nothing to free.
        return object : RuntimeAuthorizationRetirement {
            override suspend fun isCurrent() = !closed.get() && requiresServerAuthorization
            override suspend fun release() = Unit
        }
    }

    /**
     * No lease counts as current.
     */
    internal suspend fun authorizationIsCurrent() =
        authorizationLease?.isCurrentCredential() ?: true

    /**
     * Throws when closed, when no server authorization is required, or when the session or lease
     * is missing.
     */
    internal suspend fun prepareAuthorizationRetry(context: Context):
        RavenRuntime? = operations.run {
        check(!closed.get() && requiresServerAuthorization) {
            "AUTHORIZATION_RETRY_NOT_AVAILABLE"
        }
        val capture = Companion.AuthorizationRetryCapture(
            capturedSession ?: error("Required value was null."),
            authorizationLease ?: error("Required value was null."),
        )
        createOwned(context, capture)
    }

    // Adopts the expected runtime's lease once the store accepts its probe for the same session.
    internal suspend fun commitAuthorizationRetry(expected: RavenRuntime): Boolean {
        if (closed.get() || !networkReady || expected.closed.get() ||
            !expected.requiresServerAuthorization
        ) return false
        val session = capturedSession ?: return false
        val candidateSession = expected.capturedSession ?: return false
        // A probe from a different session is never adopted, even if the store would accept it.
        if (!session.sameSessionAs(candidateSession)) return false
        val store = authorizationStore ?: return false
        // A missing lease on a runtime that requires server authorization throws rather than
        // returning false.
        val candidate = expected.authorizationLease ?: error("Required value was null.")
        val probe = authorizationProbe ?: return false
        val accepted = store.acceptExplicitProbe(candidate, probe) ?: return false
        // The accepted lease must wrap this runtime's own authorization instance; a lease bound to
        // any other session object throws instead of being adopted.
        check(accepted.authorization === authorization) {
            "AUTHORIZATION_PROBE_OWNER_CHANGED"
        }
        authorizationLease = accepted
        acceptedAuthorizationRetry = true
        return true
    }

    /**
     * Null once closed, even if a profile key was set.
     */
    internal val validatedProfileAccountId: String?
        get() = draftProfileKey?.accountId?.takeIf { !closed.get() }

    internal fun matchesAuthenticatedProfile(
        endpointUrl: String,
        accountId: String,
        deviceId: Int,
    ): Boolean {
        if (closed.get()) return false
        val session = capturedSession ?: return false
        // Base URLs are compared as exact strings, so differently formatted but equivalent URLs do
        // not match.
        return session.endpoint.baseUrl == endpointUrl &&
            session.accountId == accountId &&
            session.deviceId == deviceId
    }

    internal fun replacementTarget() = RuntimeReplacementTarget(
        ownedDraftOwner = draftOwner,
        close = { closeSafely() },
        openReplacement = {
            withContext(Dispatchers.IO) {
                // The replacement may only open after this runtime has left HostProcessRegistry;
                // opening runs on the IO dispatcher.
                check(!HostProcessRegistry.isRegistered(this@RavenRuntime)) {
                    "RUNTIME_REPLACEMENT_SOURCE_REENTERED"
                }
                openPrepared()
            }
        },
        ownedMediaDraftOwner = mediaDraftOwner,
        useGate = { operations.run { action() } },
    )

    /**
     * Built on first use, so a runtime that never touches pending registration creates no store.
     */
    private val pendingRegistration by lazy {
        PendingPublicRegistrationManager(
            store = SqlCipherPendingPublicRegistrationStore(database),
            backendSessionStore = backendSessionStore,
        )
    }

    /**
     * Null when there is no captured session or no devices API; lazy caches that null, so it is
     * never rebuilt.
     */
    private val accountDeviceNoticeFacade:
        AccountDeviceNoticeFacade? by lazy {
        val session = capturedSession ?: return@lazy null
        val devices = accountDevices ?: return@lazy null
        val controller = AccountDeviceNoticeController(
            store = SqlCipherAccountDeviceNoticeStore(database, session),
            accountDevices = devices,
        )
        AccountDeviceNoticeFacade(controller, this)
    }

    /**
     * Once closed this returns null, although the cached facade still exists.
     */
    internal val accountDeviceNotices: AccountDeviceNoticeActions?
        get() = if (closed.get()) null else accountDeviceNoticeFacade

    val callsAvailable: Boolean
        get() = networkReady && callRuntimeOwner != null
}
