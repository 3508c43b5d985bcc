package com.taltavex.app

import com.taltavex.core.calls.CallHistoryJournal
import com.taltavex.core.calls.ConferenceControlService
import com.taltavex.core.database.RavenEncryptedDatabase
import com.taltavex.core.messaging.ChatDraftStore
import com.taltavex.core.messaging.ChatMessageReceiptService
import com.taltavex.core.messaging.DurableOutgoingTextSender
import com.taltavex.core.messaging.EphemeralMediaAccess
import com.taltavex.core.messaging.EphemeralMessageAccess
import com.taltavex.core.messaging.GroupChatState
import com.taltavex.core.messaging.LocalChatRepository
import com.taltavex.core.messaging.LocalPrivacyControls
import com.taltavex.core.messaging.MediaDraftCacheCleaner
import com.taltavex.core.messaging.OutgoingMessageResult
import com.taltavex.core.messaging.PeerVerificationService
import com.taltavex.core.messaging.SecureAttachmentService
import com.taltavex.core.messaging.SecureInboundMessageCoordinator
import com.taltavex.core.network.AccountDevicesApi
import com.taltavex.core.network.BackendAuthorizationLease
import com.taltavex.core.network.BackendAuthorizationProbe
import com.taltavex.core.network.BackendAuthorizationSession
import com.taltavex.core.network.BackendAuthorizationState
import com.taltavex.core.network.BackendSessionConfiguration
import com.taltavex.core.network.DeviceEnrollmentActions
import com.taltavex.core.network.PushEndpointApi
import com.taltavex.core.network.RavenAccountDirectoryApi
import com.taltavex.core.network.RavenNearbyApi
import com.taltavex.core.network.SqlCipherBackendAuthorizationStore
import com.taltavex.core.network.SqlCipherBackendSessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Optional features are null when not configured, and members built from them become null or
 * no-ops in turn.
 */
class RavenRuntime private constructor(
    val chatRepository: LocalChatRepository,
    val outgoingTextSender: DurableOutgoingTextSender,
    val attachments: SecureAttachmentService? = null,
    val ephemeralMedia: EphemeralMediaAccess? = null,
    private val messageRetention: EphemeralMessageAccess? = null,
    internal val contentMaintenance: RuntimeContentMaintenance? = null,
    private val accountDevices: AccountDevicesApi? = null,
    private val enrollmentActions: DeviceEnrollmentActions? = null,
    private val pushEndpoint: PushEndpointApi? = null,
    private val outgoingRetrier: (suspend (String) -> OutgoingMessageResult)? = null,
    private val pendingOutgoingRetrier: (suspend () -> Unit)? = null,
    val messagingTransportState: MessagingTransportState,
    private val accountDirectoryApi: RavenAccountDirectoryApi,
    private val nearbyApi: RavenNearbyApi,
    private val incomingCoordinator: SecureInboundMessageCoordinator,
    internal val callRuntimeOwner: RavenCallRuntimeOwner,
    private val peerVerificationService: PeerVerificationService,
    internal val protocolMutex: Mutex,
    internal val operations: RuntimeOperationGate,
    internal val outgoingOperationMutex: Mutex,
    internal val backendSessionStore: SqlCipherBackendSessionStore,
    internal val database: RavenEncryptedDatabase,
    private val draftProfileKey: RuntimeDraftProfileKey,
    internal val recoverLocalOutgoing: (suspend () -> Unit)? = null,
    internal val resumeAuthorizationOutgoing: (suspend () -> Unit)? = null,
    internal val mediaDraftOwner: RuntimeMediaDraftOwner,
    internal val mediaCacheCleaner: MediaDraftCacheCleaner,
    private val mediaOperations: RuntimeMediaOperationRunner,
    private val capturedSession: BackendSessionConfiguration? = null,
    private val authorizationStore: SqlCipherBackendAuthorizationStore? = null,
    private var authorizationLease: BackendAuthorizationLease? = null,
    private val authorizationProbe: BackendAuthorizationProbe? = null,
    private val authorization: BackendAuthorizationSession? = null,
    private val messageReceipts: ChatMessageReceiptService? = null,
    internal val contactPresence: RuntimeContactPresence? = null,
    val callHistory: CallHistoryJournal? = null,
    val privacyControls: LocalPrivacyControls? = null,
    internal val conferenceControl: ConferenceControlService? = null,
    internal val chatFeatures: RuntimeChatFeatures? = null,
) : Closeable {
    internal var acceptedAuthorizationRetry: Boolean = false
    // RuntimeCloseCompletion gets this same flag instance, so both see one shared closed state.
    internal val closed = AtomicBoolean(false)
    private val closeCompletion = RuntimeCloseCompletion(closed)
    private val draftOwner = RuntimeDraftOwner(draftProfileKey)
    // Media maintenance gets the runtime's operation gate. Its cleanup callbacks are bound to
    // mediaDraftOwner and mediaCacheCleaner here, so both must be set before this initializer
    // runs.
    internal val mediaMaintenance = RuntimeMediaMaintenance(
        operations = operations,
        cleanup = { mediaDraftOwner.maintainCache(mediaCacheCleaner) },
        staleMediaCleanupCallback = mediaCacheCleaner::cleanStaleMedia,
        cacheCleanupCallback = mediaDraftOwner::cleanupCache,
    )

    // Without an authorization session the backend is treated as open.
    private val authorizationState: StateFlow<BackendAuthorizationState> = authorization?.state
        ?: MutableStateFlow(BackendAuthorizationState.OPEN)
    // Built once, on first access, by a synchronized lazy; concurrent first readers get the same
    // instance. The delegate receives the fully constructed runtime.
    val pendingRegistration by lazy { pendingRegistrationDelegate(this) }
    // The delegating wrapper exposes only AccountDevicesApi members, so the concrete object passed
    // in can't be reached by casting this field. It stays null when no devices API was given.
    private val accountDevicesApi: AccountDevicesApi? =
        accountDevices?.let { devices -> object : AccountDevicesApi by devices {} }
    val accountDeviceNoticeFacade by lazy { accountDeviceNoticeFacadeDelegate(this) }
    // Wrapped like accountDevicesApi, so only DeviceEnrollmentActions members are reachable. Null
    // when no enrollment actions were supplied.
    private val deviceEnrollmentActions: DeviceEnrollmentActions? =
        enrollmentActions?.let { actions -> object : DeviceEnrollmentActions by actions {} }
    // Wrapped the same way to expose only PushEndpointApi. Null without a push endpoint.
    private val pushEndpointApi: PushEndpointApi? =
        pushEndpoint?.let { endpoint -> object : PushEndpointApi by endpoint {} }
    val pushRegistrationSequence by lazy { pushRegistrationSequenceDelegate(this) }
    val playBillingApi by lazy { playBillingApiDelegate(this) }
    val sourceDeviceLink by lazy { sourceDeviceLinkDelegate(this) }
    val targetDeviceLink by lazy { targetDeviceLinkDelegate(this) }

    // Reads through draftOwner on each access rather than caching the store.
    val chatDrafts: ChatDraftStore
        get() = draftOwner.store

    // Null when chat features or group support are absent.
    val groupChatState: StateFlow<GroupChatState>?
        get() = chatFeatures?.groups?.state

    // Runs on the IO dispatcher. Returns null when group support is absent, as well as when
    // createGroup itself yields null.
    suspend fun createGroup(title: String): String? =
        withContext(Dispatchers.IO) {
            operations.run { chatFeatures?.groups?.createGroup(title) }
        }
}
