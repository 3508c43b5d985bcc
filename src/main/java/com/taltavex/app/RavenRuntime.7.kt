package com.taltavex.app

import com.taltavex.core.calls.CallPhase
import com.taltavex.core.database.RavenEncryptedDatabase
import com.taltavex.core.identity.AndroidHardwareKeyStore
import com.taltavex.core.identity.DeviceEnrollmentProofFactory
import com.taltavex.core.network.AccountDevicesApi
import com.taltavex.core.network.AuthenticatedCallSignalingApi
import com.taltavex.core.network.AuthenticatedBackendTransport
import com.taltavex.core.network.BackendAuthorizationSession
import com.taltavex.core.network.BackendEndpoint
import com.taltavex.core.network.BackendProfileBinding
import com.taltavex.core.network.BackendSessionConfiguration
import com.taltavex.core.network.ContactPresenceApi
import com.taltavex.core.network.DeviceLinkSourceCoordinator
import com.taltavex.core.network.DeviceLinkSourceResult
import com.taltavex.core.network.DeviceLinkTargetCoordinator
import com.taltavex.core.network.DeviceLinkTargetResult
import com.taltavex.core.network.HttpDeviceLinkSourceApi
import com.taltavex.core.network.HttpDeviceLinkTargetApi
import com.taltavex.core.network.SqlCipherBackendSessionStore
import com.taltavex.core.network.SqlCipherPendingDeviceLinkStore
import com.taltavex.core.network.SqlCipherSourceDeviceLinkStore

import java.io.Closeable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
    private val callRuntimeOwner: RavenCallRuntimeOwner?
    private val operations: RuntimeOperationGate
    internal val database: RavenEncryptedDatabase = identity.database

    /**
     * Built on first use only, so its HTTP engine and stores are not created unless a target link
     * is needed.
     */
    private val targetDeviceLink: DeviceLinkTargetCoordinator by lazy(::buildTargetDeviceLink)

    // Device-link work runs on the IO dispatcher, only while the runtime is open.
    private suspend fun <T> withDeviceLink(block: suspend () -> T): T =
        operations.run {
            // The open check runs inside the gate, so a closed runtime fails before any switch to
            // IO.
            operations.requireOpen()
            withContext(Dispatchers.IO) { block() }
        }

    private fun buildSourceDeviceLink(): DeviceLinkSourceCoordinator {
        // Throws IllegalStateException when no session was captured, so the source side of a link
        // needs an active backend session.
        val session = checkNotNull(capturedSession)
        val endpoint = session.endpoint
        val credentialsProvider = session.credentialProvider()
        val engine = createRavenBackendHttpEngine()
        val transport = AuthenticatedBackendTransport(
            endpoint,
            credentialsProvider,
            engine,
            authorization = checkNotNull(authorization) { "DEVICE_LINK_AUTHORIZATION_OWNER_REQUIRED" },
        )
        return DeviceLinkSourceCoordinator(
            HttpDeviceLinkSourceApi(session, transport),
            SqlCipherSourceDeviceLinkStore(database, session),
            session,
            backendSessionStore,
            checkNotNull(accountDevices),
        )
    }

    /**
     * The target side uses neither the captured session nor authorization, so it can run on a
     * device that has no session yet.
     */
    private fun buildTargetDeviceLink(): DeviceLinkTargetCoordinator {
        val endpoint = BackendEndpoint.https("https://backend.example")
        return DeviceLinkTargetCoordinator(
            endpoint,
            HttpDeviceLinkTargetApi(endpoint.baseUrl, createRavenBackendHttpEngine()),
            DeviceEnrollmentProofFactory(AndroidHardwareKeyStore()),
            SqlCipherPendingDeviceLinkStore(database),
        )
    }

    internal suspend fun createSourceDeviceLink(): DeviceLinkSourceResult = withDeviceLink {
        // A device link is refused while a call is in an active phase.
        val phase = callRuntimeOwner?.currentState()?.phase
        // A null phase (no call owner, or no current state) counts as no call. Only IDLE and
        // TERMINATED let a link start.
        if (phase != null && phase != CallPhase.IDLE && phase != CallPhase.TERMINATED) {
            DeviceLinkSourceResult.Failure("DEVICE_LINK_CALL_IN_PROGRESS")
        } else {
            sourceDeviceLink.create()
        }
    }
    /**
     * Unlike createSourceDeviceLink, this path does not check the call phase.
     */
    internal suspend fun createFreshSourceDeviceLink(): DeviceLinkSourceResult = withDeviceLink {
        sourceDeviceLink.createFresh()
    }
    internal suspend fun sourceDeviceLinkStatus(id: String): DeviceLinkSourceResult = withDeviceLink {
        sourceDeviceLink.status(id)
    }
    internal suspend fun approveSourceDeviceLink(id: String, fingerprint: String): DeviceLinkSourceResult = withDeviceLink {
        sourceDeviceLink.approve(id, fingerprint)
    }
    internal suspend fun abortSourceDeviceLink(id: String): DeviceLinkSourceResult = withDeviceLink {
        sourceDeviceLink.abort(id)
    }
    internal suspend fun pendingTargetDeviceLink(): DeviceLinkTargetResult = withDeviceLink {
        targetDeviceLink.pending()
    }
    // Only a stored profile without a captured session is awaiting activation.
    internal suspend fun profileAwaitingActivation(): BackendProfileBinding? = withDeviceLink {
        // A null result means either a session is captured or the store holds no profile.
        if (capturedSession == null) {
            backendSessionStore.load()?.let(BackendProfileBinding::from)
        } else {
            null
        }
    }

}
