/*
 * Holds the encrypted database and every messaging, media, device-link, history-transfer,
 * registration and call service built on it, and exposes them as one runtime that either has a
 * stored backend session or runs local-only. The companion builds it on the IO dispatcher, handing
 * each part that holds work or a handle to construction resources until the runtime adopts it.
 * Most suspend entry points run through the shared operation gate, check the closed flag and
 * authorization state again once admitted, and take outgoingOperationMutex before protocolMutex
 * whenever both are needed. An authorization retry builds a second runtime from the captured
 * session and lease; that runtime adopts a new lease only after the store accepts its probe.
 * closeSafely tears the parts down in a fixed order, ending with the call runtime and the
 * database.
 */
package com.taltavex.app

import android.content.Context
import android.os.Build
import com.taltavex.core.calls.AuthenticatedIncomingCallSignalTransport
import com.taltavex.core.calls.PersistentCallHistoryStore
import com.taltavex.core.calls.PersistentIncomingCallSignalInbox
import com.taltavex.core.calls.PersistentLibSignalCallSignalingDecryptor
import com.taltavex.core.calls.IncomingCallSignalCoordinator
import com.taltavex.core.messaging.ChatReceiptStore
import com.taltavex.core.messaging.EphemeralCapabilityCoordinator
import com.taltavex.core.messaging.IncomingCallPrivacyDecision
import com.taltavex.core.messaging.LocalOnlyQueuedOutgoingTextSender
import com.taltavex.core.messaging.PersistentLocalPrivacyPolicyStore
import com.taltavex.core.messaging.SecureCoordinatorOutgoingTextSender
import com.taltavex.core.messaging.SecureEphemeralOutgoingCoordinator
import com.taltavex.core.messaging.SecureOutgoingMessageCoordinator
import com.taltavex.core.messaging.SerializedAtomicIncomingMessageStore
import com.taltavex.core.messaging.createPeerVerificationService
import com.taltavex.core.messaging.createSqlCipherChatRepository
import com.taltavex.core.messaging.createSqlCipherEphemeralMessageAccess
import com.taltavex.core.messaging.createSqlCipherInboundMessageStore
import com.taltavex.core.messaging.createVerificationGatedSessionResolver
import com.taltavex.core.network.AuthenticatedAccountDevicesApi
import com.taltavex.core.network.AuthenticatedCallSignalingApi
import com.taltavex.core.network.AuthenticatedDeviceEnrollmentApi
import com.taltavex.core.network.AuthenticatedFileTransport
import com.taltavex.core.network.AuthenticatedIncomingCiphertextApi
import com.taltavex.core.network.AuthenticatedPushEndpointApi
import com.taltavex.core.network.AuthenticatedRavenBackendApi
import com.taltavex.core.network.AuthenticatedRavenPreKeyPublisher
import com.taltavex.core.network.ContactPresenceApi
import com.taltavex.core.network.DefaultDeviceEnrollmentActions
import com.taltavex.core.network.DefaultDeviceEnrollmentRepository
import com.taltavex.core.network.DefaultE2eeDeviceDirectoryRepository
import com.taltavex.core.network.DeviceEnrollmentCoordinator
import com.taltavex.core.network.HttpContentPolicyApi
import com.taltavex.core.network.SecureMessageDeliveryEngine
import com.taltavex.core.network.SqlCipherDeviceEnrollmentStateStore
import com.taltavex.core.protocol.CiphertextQueueDomain
import com.taltavex.core.protocol.MessagingAccountId
import com.taltavex.core.protocol.PersistentPreKeyBundleManager
import com.taltavex.core.protocol.SqlCipherProtocolStateBackend
import com.taltavex.core.protocol.TransactionalE2eeOutbox
import com.taltavex.core.calls.CallControlSnapshot
import com.taltavex.core.calls.CallCoordinatorEventResult
import com.taltavex.core.calls.CallHistoryJournal
import com.taltavex.core.calls.CallId
import com.taltavex.core.calls.CallMediaMode
import com.taltavex.core.calls.CallMediaPresentation
import com.taltavex.core.calls.CallPhase
import com.taltavex.core.calls.CallRejectReason
import com.taltavex.core.calls.CallState
import com.taltavex.core.calls.ConferenceControlService
import com.taltavex.core.calls.ConferenceControlState
import com.taltavex.core.calls.ConferencePairRuntimeState
import com.taltavex.core.calls.IncomingCallLocalControlResult
import com.taltavex.core.calls.IncomingCallSignalSyncResult
import com.taltavex.core.calls.OutgoingCallStartResult
import com.taltavex.core.database.AndroidDatabaseKeyProtector
import com.taltavex.core.database.DatabaseKeyManager
import com.taltavex.core.database.NoBackupWrappedDatabaseKeyStorage
import com.taltavex.core.database.RavenEncryptedDatabase
import com.taltavex.core.database.SqlCipherDatabaseFactory
import com.taltavex.core.identity.AndroidHardwareKeyStore
import com.taltavex.core.identity.DeviceEnrollmentProofFactory
import com.taltavex.core.messaging.ChatDraftStore
import com.taltavex.core.messaging.ChatMessageReceiptService
import com.taltavex.core.messaging.DurableOutgoingTextSender
import com.taltavex.core.messaging.EphemeralMediaAccess
import com.taltavex.core.messaging.EphemeralMessageAccess
import com.taltavex.core.messaging.GroupChatAttachmentSender
import com.taltavex.core.messaging.GroupChatState
import com.taltavex.core.messaging.HistoryTransferArchive
import com.taltavex.core.messaging.HistoryTransferArchiveSummary
import com.taltavex.core.messaging.HistoryTransferException
import com.taltavex.core.messaging.HistoryTransferExport
import com.taltavex.core.messaging.HistoryTransferImportReceipt
import com.taltavex.core.messaging.HistoryTransferKey
import com.taltavex.core.messaging.HistoryTransferMediaSource
import com.taltavex.core.messaging.HistoryTransferMissingMediaPolicy
import com.taltavex.core.messaging.InboundBatchResult
import com.taltavex.core.messaging.LocalChatRepository
import com.taltavex.core.messaging.LocalPrivacyAction
import com.taltavex.core.messaging.LocalPrivacyControls
import com.taltavex.core.messaging.MediaDraftCacheCleaner
import com.taltavex.core.messaging.OutgoingMessageResult
import com.taltavex.core.messaging.PeerPresence
import com.taltavex.core.messaging.PeerVerificationConfirmationResult
import com.taltavex.core.messaging.PeerVerificationPreparationResult
import com.taltavex.core.messaging.PeerVerificationService
import com.taltavex.core.messaging.PeerVerificationTrustResult
import com.taltavex.core.messaging.SecureAttachmentService
import com.taltavex.core.messaging.SecureInboundMessageCoordinator
import com.taltavex.core.messaging.SqlCipherHistoryTransferStore
import com.taltavex.core.messaging.groupConversationId
import com.taltavex.core.messaging.groupIdFromConversation
import com.taltavex.core.network.AccountDeviceNoticeActions
import com.taltavex.core.network.AccountDeviceNoticeController
import com.taltavex.core.network.AccountDevicesApi
import com.taltavex.core.network.AndroidDeviceClientMetadata
import com.taltavex.core.network.AuthenticatedBackendTransport
import com.taltavex.core.network.BackendAuthorizationLease
import com.taltavex.core.network.BackendAuthorizationProbe
import com.taltavex.core.network.BackendAuthorizationSession
import com.taltavex.core.network.BackendAuthorizationState
import com.taltavex.core.network.BackendEndpoint
import com.taltavex.core.network.BackendProfileBinding
import com.taltavex.core.network.BackendProfileBindingException
import com.taltavex.core.network.BackendProvisioningPackage
import com.taltavex.core.network.BackendSessionConfiguration
import com.taltavex.core.network.DeviceEnrollmentActions
import com.taltavex.core.network.DeviceLinkSourceCoordinator
import com.taltavex.core.network.DeviceLinkSourceResult
import com.taltavex.core.network.DeviceLinkTargetCoordinator
import com.taltavex.core.network.DeviceLinkTargetResult
import com.taltavex.core.network.HttpDeviceLinkSourceApi
import com.taltavex.core.network.HttpDeviceLinkTargetApi
import com.taltavex.core.network.HttpPlayBillingApi
import com.taltavex.core.network.NetworkResult
import com.taltavex.core.network.PendingPublicRegistrationManager
import com.taltavex.core.network.PendingRegistrationConflictException
import com.taltavex.core.network.PendingRegistrationIdentity
import com.taltavex.core.network.PlayBillingApi
import com.taltavex.core.network.PublicEnrollmentApi
import com.taltavex.core.network.PushEndpointApi
import com.taltavex.core.network.PushRegistrationReceipt
import com.taltavex.core.network.PushRoutingToken
import com.taltavex.core.network.RavenAccountDirectoryApi
import com.taltavex.core.network.RavenDirectoryPerson
import com.taltavex.core.network.RavenNearbyApi
import com.taltavex.core.network.RavenNearbyDiscovery
import com.taltavex.core.network.RegistrationSessionConflictException
import com.taltavex.core.network.SqlCipherAccountDeviceNoticeStore
import com.taltavex.core.network.SqlCipherBackendAuthorizationStore
import com.taltavex.core.network.SqlCipherBackendSessionStore
import com.taltavex.core.network.SqlCipherPendingDeviceLinkStore
import com.taltavex.core.network.SqlCipherPendingPublicRegistrationStore
import com.taltavex.core.network.SqlCipherPushRegistrationSequence
import com.taltavex.core.network.SqlCipherSourceDeviceLinkStore
import com.taltavex.core.protocol.MessagingDeviceAddress
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The constructor is private, so instances come only from the companion's construction path. The
 * nullable parameters with defaults stay null in a runtime built without a stored session.
 * Accessors and actions that depend on them then answer null or false, or throw through
 * checkNotNull.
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
    internal val messagingTransportState: MessagingTransportState,
    private val accountDirectoryApi: RavenAccountDirectoryApi?,
    private val nearbyApi: RavenNearbyApi?,
    private val incomingCoordinator: SecureInboundMessageCoordinator?,
    internal val callRuntimeOwner: RavenCallRuntimeOwner?,
    private val peerVerificationService: PeerVerificationService?,
    internal val protocolMutex: Mutex,
    internal val operations: RuntimeOperationGate,
    internal val outgoingOperationMutex: Mutex,
    internal val backendSessionStore: SqlCipherBackendSessionStore,
    internal val database: RavenEncryptedDatabase,
    private val draftProfileKey: RuntimeDraftProfileKey?,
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
    // Set by commitAuthorizationRetry. openPrepared reads it once to resume outgoing work that was
    // paused for authorization, then clears it, so that resume runs at most once per accepted
    // retry.
    internal var acceptedAuthorizationRetry: Boolean = false
    // This one flag is shared with closeCompletion and read by nearly every accessor and action
    // below. Once it is true, the call, conference, presence and notice accessors report null or
    // false without touching their services.
    internal val closed = AtomicBoolean(false)
    // closeSafely hands its teardown block to this object, which receives the same closed flag.
    private val closeCompletion = RuntimeCloseCompletion(closed)
    // The draft owner is keyed by the profile key, which is null in a local-only runtime;
    // closeSafely closes it before the media UI owner is retired.
    private val draftOwner = RuntimeDraftOwner(draftProfileKey)
    // Periodic media maintenance reconciles the draft cache through the same cleaner the runtime
    // closes at shutdown, and it is admitted through the shared operation gate.
    internal val mediaMaintenance = RuntimeMediaMaintenance(
        operations = operations,
        reconcile = { mediaDraftOwner.maintainCache(mediaCacheCleaner) },
        closeCursor = MediaMaintenanceCloseReconciliation(mediaCacheCleaner),
        awaitWork = MediaMaintenanceAwaitCacheWork(mediaDraftOwner),
    )

    // Without an authorization session the backend is treated as open.
    internal val authorizationState: StateFlow<BackendAuthorizationState> = authorization?.state
        ?: MutableStateFlow(BackendAuthorizationState.OPEN)
    // Delegating through an anonymous object hands callers a value that forwards every
    // AccountDevicesApi member but is not the concrete authenticated class, so it cannot be cast
    // back to that class. The same pattern is used for enrollment actions and the push endpoint.
    val accountDevicesApi: AccountDevicesApi? =
        accountDevices?.let { devices -> object : AccountDevicesApi by devices {} }
    val deviceEnrollmentActions: DeviceEnrollmentActions? =
        enrollmentActions?.let { actions -> object : DeviceEnrollmentActions by actions {} }
    val pushEndpointApi: PushEndpointApi? =
        pushEndpoint?.let { endpoint -> object : PushEndpointApi by endpoint {} }
    // The sequence is created on first access and reads and writes the runtime's database;
    // revisionForPushRegistration draws from it.
    val pushRegistrationSequence: SqlCipherPushRegistrationSequence by lazy {
        SqlCipherPushRegistrationSequence(database)
    }
    // The billing API is built on first read of playBillingApi, which only subscriptionApi does,
    // and only after it has checked that a captured session and validated profile exist.
    // createPlayBillingApi would otherwise throw on the missing session.
    private val playBillingApiDelegate = lazy { createPlayBillingApi(this) }
    private val playBillingApi: HttpPlayBillingApi by playBillingApiDelegate
    // The source link coordinator is built on first use through sourceDeviceLink. Building throws
    // IllegalStateException when there is no captured session, authorization session or
    // account-devices API, so a local-only runtime cannot act as a link source.
    private val sourceDeviceLinkDelegate = lazy {
        buildSourceDeviceLink()
    }
    // The target coordinator needs no captured session; it reaches the backend URL from build
    // config, so it also works in a runtime that has no profile yet.
    private val targetDeviceLink: DeviceLinkTargetCoordinator by lazy(::buildTargetDeviceLink)

    val chatDrafts: ChatDraftStore
        get() = draftOwner.store

    // This is null in a local-only runtime, because chatFeatures is only built when a session
    // exists.
    val groupChatState: StateFlow<GroupChatState>?
        get() = chatFeatures?.groups?.state

    /**
     * Runs on the IO dispatcher. Throws IllegalStateException when chatFeatures is null; otherwise
     * returns the created group's conversation id.
     */
    suspend fun createGroup(title: String): String =
        withContext(Dispatchers.IO) {
            // checkNotNull runs inside the gate, so a local-only runtime throws
            // IllegalStateException after admission. The id returned by groups.create is turned
            // into a conversation id by groupConversationId.
            operations.run { groupConversationId(checkNotNull(chatFeatures).groups.create(title)) }
        }

    // This set is read straight from the media draft store, so it reflects whichever profile key
    // that owner was built with.
    internal val retainedMediaDraftConversationIds: StateFlow<Set<String>> get() = mediaDraftOwner.store.retainedConversationIds

    // authorization is a private val, so the smart cast after the null check is allowed. Without
    // an authorization session this is false, which lets a local-only runtime count as not needing
    // server authorization.
    internal val requiresServerAuthorization: Boolean
        get() = authorization != null && authorization.isAuthRequired

    // Ready only while open, with a ready transport and no pending server authorization.
    internal val networkReady: Boolean
        get() = !closed.get() &&
            messagingTransportState == MessagingTransportState.READY &&
            !requiresServerAuthorization

    // The group and reaction entry points switch to the IO dispatcher first and then enter the
    // operation gate. The private Block methods below do the work, so every group action is
    // admitted in the same way.
    suspend fun inviteGroupMember(
        conversationId: String,
        accountId: String,
    ) {
        withContext(Dispatchers.IO) {
            operations.run {
                inviteGroupMemberBlock(conversationId, accountId)
            }
        }
    }

    suspend fun acceptGroupInvitation(invitationId: UUID) {
        withContext(Dispatchers.IO) {
            operations.run {
                acceptGroupInvitationBlock(invitationId)
            }
        }
    }

    suspend fun declineGroupInvitation(invitationId: UUID) {
        withContext(Dispatchers.IO) {
            operations.run {
                declineGroupInvitationBlock(invitationId)
            }
        }
    }

    suspend fun leaveGroup(conversationId: String) {
        withContext(Dispatchers.IO) {
            operations.run {
                leaveGroupBlock(conversationId)
            }
        }
    }

    suspend fun removeGroupMember(
        conversationId: String,
        address: MessagingDeviceAddress,
    ) {
        withContext(Dispatchers.IO) {
            operations.run {
                removeGroupMemberBlock(conversationId, address)
            }
        }
    }

    suspend fun renameGroup(
        conversationId: String,
        title: String,
    ) {
        withContext(Dispatchers.IO) {
            operations.run {
                renameGroupBlock(conversationId, title)
            }
        }
    }

    suspend fun setMessageReaction(
        conversationId: String,
        messageId: String,
        emoji: String?,
    ) {
        withContext(Dispatchers.IO) {
            operations.run {
                setMessageReactionBlock(conversationId, messageId, emoji)
            }
        }
    }

    // Only the invite is refused up front when the network isn't ready; accept, decline, leave,
    // remove and rename have no such check.
    private suspend fun inviteGroupMemberBlock(conversationId: String, accountId: String) {
        if (!networkReady) error("GROUP_NETWORK_UNAVAILABLE")
        val groups = checkNotNull(chatFeatures).groups
        // The account id is trimmed and one leading "@" is removed, with no case change: " @Alice
        // " becomes "Alice". prepareInvitee may take time, so requireOpen is checked again before
        // the invite is sent, which stops a closing runtime from issuing it.
        val recipient = groups.prepareInvitee(accountId.trim().removePrefix("@"))
        operations.requireOpen()
        groups.invite(groupIdFromConversation(conversationId), recipient)
    }

    // Each of these group actions throws IllegalStateException in a local-only runtime via
    // checkNotNull. Conversation ids are mapped to group ids by groupIdFromConversation before
    // being passed on.
    private suspend fun acceptGroupInvitationBlock(invitationId: UUID) {
        checkNotNull(chatFeatures).groups.accept(invitationId)
    }

    private suspend fun declineGroupInvitationBlock(invitationId: UUID) {
        checkNotNull(chatFeatures).groups.decline(invitationId)
    }

    private suspend fun leaveGroupBlock(conversationId: String) {
        checkNotNull(chatFeatures).groups.leave(groupIdFromConversation(conversationId))
    }

    private suspend fun removeGroupMemberBlock(conversationId: String, address: MessagingDeviceAddress) {
        checkNotNull(chatFeatures).groups.removeMember(groupIdFromConversation(conversationId), address)
    }

    private suspend fun renameGroupBlock(conversationId: String, title: String) {
        checkNotNull(chatFeatures).groups.rename(groupIdFromConversation(conversationId), title)
    }

    // Reactions travel as direct social controls; the social service refuses any other target.
    private suspend fun setMessageReactionBlock(
        conversationId: String,
        messageId: String,
        emoji: String?,
    ) {
        checkNotNull(chatFeatures).social.setReaction(conversationId, messageId, emoji)
    }

    // The local privacy action is applied first and throws IllegalStateException when
    // privacyControls is null. The presence refresh that follows runs only when the network is
    // ready. It passes foreground=true, rethrows CancellationException so coroutine cancellation
    // still propagates, and drops any other failure, so the privacy change counts as applied even
    // when the refresh fails.
    private suspend fun applyPrivacyActionBlock(action: LocalPrivacyAction) {
        check(!closed.get()) { "RUNTIME_CLOSED" }
        checkNotNull(privacyControls).apply(action)
        if (networkReady) {
            try {
                contactPresence?.sync(true)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Presence sync failures are ignored.
            }
        }
    }

    // Receipts are drained only when the runtime is admitted and the network is ready; otherwise
    // this returns without doing anything.
    internal suspend fun drainMessageReceipts() {
        operations.runIfOpen {
            if (networkReady) {
                messageReceipts?.drain()
            }
        }
    }

    // Switches to IO before entering the gate, matching the group entry points.
    internal suspend fun applyPrivacyAction(action: LocalPrivacyAction) {
        withContext(Dispatchers.IO) {
            operations.run { applyPrivacyActionBlock(action) }
        }
    }

    internal val peerPresence: StateFlow<Map<String, PeerPresence>>? get() = contactPresence?.peers
    // This returns whatever runIfOpen yields. Without a ready network or a presence service the
    // block evaluates to null and no sync is attempted.
    internal suspend fun syncContactPresence(foreground: Boolean) = operations.runIfOpen {
        if (networkReady) contactPresence?.sync(foreground)
    }

    // Returns null when closed or when no authorization is required. With a call runtime the
    // handle comes from the call owner; otherwise a plain handle is built whose isCurrent re-reads
    // both conditions on every call and whose release does nothing.
    internal suspend fun acquireAuthorizationRetirement():
        RuntimeAuthorizationRetirement? {
        if (closed.get() || !requiresServerAuthorization) return null
        callRuntimeOwner?.let { return it.acquireAuthorizationRetirement() }
        return object : RuntimeAuthorizationRetirement {
            override suspend fun isCurrent() = !closed.get() && requiresServerAuthorization
            override suspend fun release() = Unit
        }
    }

    // A runtime without a lease, such as a local-only one, reports its authorization as current.
    internal suspend fun authorizationIsCurrent() =
        authorizationLease?.isCurrentCredential() ?: true

    // Must be called on the runtime that is waiting for authorization; otherwise it throws
    // AUTHORIZATION_RETRY_NOT_AVAILABLE. It captures this runtime's session and lease and builds a
    // second runtime from them. That runtime skips loading the stored session and starts an
    // explicit probe of the lease. This runtime stays open; the retry takes effect only when
    // commitAuthorizationRetry succeeds on the new runtime.
    internal suspend fun prepareAuthorizationRetry(context: Context):
        RavenRuntime = operations.run {
        check(!closed.get() && requiresServerAuthorization) {
            "AUTHORIZATION_RETRY_NOT_AVAILABLE"
        }
        val capture = AuthorizationRetryCapture(
            capturedSession ?: error("Required value was null."),
            authorizationLease ?: error("Required value was null."),
        )
        createOwned(context, capture)
    }

    // Adopts the expected runtime's lease once the store accepts its probe for the same session.
    internal suspend fun commitAuthorizationRetry(expected: RavenRuntime): Boolean {
        // This runtime, the retry, must be fully network-ready, while the expected runtime must
        // still be open and still waiting for authorization. If either side has moved on, the
        // commit returns false and leaves both leases untouched.
        if (closed.get() || !networkReady || expected.closed.get() ||
            !expected.requiresServerAuthorization
        ) return false
        val session = capturedSession ?: return false
        val candidateSession = expected.capturedSession ?: return false
        // A retry built for a different endpoint, account or device is refused here, before the
        // store is asked to accept the probe.
        if (!session.sameSessionAs(candidateSession)) return false
        val store = authorizationStore ?: return false
        val candidate = expected.authorizationLease ?: error("Required value was null.")
        val probe = authorizationProbe ?: return false
        // The expected runtime's lease is offered together with this runtime's probe; a null
        // answer from the store means it refused, and false is returned.
        val accepted = store.acceptExplicitProbe(candidate, probe) ?: return false
        // The accepted lease must carry the same authorization object that this runtime's
        // transports were built with; otherwise IllegalStateException is thrown instead of
        // adopting a lease owned by someone else.
        check(accepted.authorization === authorization) {
            "AUTHORIZATION_PROBE_OWNER_CHANGED"
        }
        authorizationLease = accepted
        acceptedAuthorizationRetry = true
        return true
    }

    // Null for a local-only runtime and after close, so callers that gate on it stop once shutdown
    // has begun.
    internal val validatedProfileAccountId: String?
        get() = draftProfileKey?.accountId?.takeIf { !closed.get() }

    internal fun matchesAuthenticatedProfile(
        endpointUrl: String,
        accountId: String,
        deviceId: Int,
    ): Boolean {
        if (closed.get()) return false
        val session = capturedSession ?: return false
        return session.endpoint.baseUrl == endpointUrl &&
            session.accountId == accountId &&
            session.deviceId == deviceId
    }

    // Bundles the hooks a replacement flow uses. refreshLocalState runs openPrepared on IO and
    // throws RUNTIME_REPLACEMENT_SOURCE_REENTERED if this runtime is already registered with
    // HostProcessRegistry. activate runs activateServices inside the gate.
    internal fun replacementTarget() = RuntimeReplacementTarget(
        drafts = draftOwner,
        close = { closeSafely() },
        refreshLocalState = {
            withContext(Dispatchers.IO) {
                check(!HostProcessRegistry.isRegistered(this@RavenRuntime)) {
                    "RUNTIME_REPLACEMENT_SOURCE_REENTERED"
                }
                openPrepared()
            }
        },
        mediaDrafts = mediaDraftOwner,
        activate = { operations.run { activateServices() } },
    )

    // The registration manager is built on first use over this database; createAccount and
    // pendingRegistrationIdentityBlock use it under protocolMutex.
    val pendingRegistration by lazy {
        PendingPublicRegistrationManager(
            pending = SqlCipherPendingPublicRegistrationStore(database),
            sessions = backendSessionStore,
        )
    }

    // Kotlin's lazy stores a null result as well, so a runtime without a session or
    // account-devices API keeps answering null without rebuilding. Otherwise the controller's
    // store is scoped to the captured session.
    private val accountDeviceNoticeFacade:
        RavenRuntimeAccountDeviceNoticeActions? by lazy {
        val session = capturedSession ?: return@lazy null
        val devices = accountDevices ?: return@lazy null
        val controller = AccountDeviceNoticeController(
            store = SqlCipherAccountDeviceNoticeStore(database, session),
            accountDevices = devices,
        )
        RavenRuntimeAccountDeviceNoticeActions(controller, this)
    }

    // The facade itself is not torn down on close; it is only hidden once the closed flag is set.
    internal val accountDeviceNotices: AccountDeviceNoticeActions?
        get() = if (closed.get()) null else accountDeviceNoticeFacade

    // Calls need a ready network as well as a call runtime, so they are unavailable while
    // authorization is pending or prekeys are unpublished.
    val callsAvailable: Boolean
        get() = networkReady && callRuntimeOwner != null

    /** Returns null when server authorization is still required or no push endpoint is configured. */
    internal suspend fun beginPushRegistration(): PushRegistrationAttempt? {
        // Both refusals happen before the gate. Inside the gate the revision is drawn on IO, so
        // each attempt takes a fresh number, and repeated registrations through the returned
        // attempt reuse it.
        if (requiresServerAuthorization) return null
        val api = pushEndpointApi ?: return null
        return operations.runIfOpen {
            val revision = withContext(Dispatchers.IO) { revisionForPushRegistration() }
            PushRegistrationAttempt(pushRegistrationBody(api, revision))
        }
    }

    // The call and conference accessors below read the closed flag before the call owner. After
    // close they report null or false without touching the call runtime, and a local-only runtime
    // reports the same because it has no call owner.
    internal val callMediaPresentation: CallMediaPresentation?
        get() = if (closed.get()) null else callRuntimeOwner?.mediaPresentation

    // True only when open, with a call owner that reports the change applied; any other case
    // yields false.
    public fun setCallSpeaker(enabled: Boolean): Boolean =
        !closed.get() && callRuntimeOwner?.setSpeaker(enabled) == true

    public val callSpeakerEnabled: Boolean
        get() = !closed.get() && callRuntimeOwner?.speakerEnabled == true

    internal val conferenceState: StateFlow<ConferenceControlState>?
        get() = if (closed.get()) null else callRuntimeOwner?.conferenceState

    internal val conferencePairs: StateFlow<List<ConferencePairRuntimeState>>?
        get() = if (closed.get()) null else callRuntimeOwner?.conferencePairs

    internal val conferenceInProgress: Boolean
        get() = !closed.get() && callRuntimeOwner?.conferenceInProgress == true

    internal val conferenceMicrophoneMuted: Boolean
        get() = !closed.get() && callRuntimeOwner?.conferenceMicrophoneMuted == true

    internal val conferenceAudioInterruption: CallAudioInterruptionHandle?
        get() = if (closed.get()) null else callRuntimeOwner?.conferenceAudioInterruption

    internal val conferenceSpeaker: CallSpeakerHandle?
        get() = if (closed.get()) null else callRuntimeOwner?.conferenceSpeaker

    internal fun conferenceMediaHandle(callId: String): CallMediaPresentation.Handle? =
        if (closed.get()) null else callRuntimeOwner?.conferenceMediaHandle(callId)

    internal fun setConferenceMicrophoneMuted(muted: Boolean): Boolean =
        !closed.get() && callRuntimeOwner?.setConferenceMicrophoneMuted(muted) == true

    // Inviting is refused with CONFERENCE_RUNTIME_UNAVAILABLE while closed or while authorization
    // is required, and checkNotNull throws when there is no call runtime.
    internal suspend fun inviteConference(peerAccountId: String) {
        operations.run {
            if (closed.get() || requiresServerAuthorization) {
                throw IllegalStateException("CONFERENCE_RUNTIME_UNAVAILABLE")
            }
            checkNotNull(callRuntimeOwner).inviteConference(peerAccountId)
        }
    }

    // Same admission rules as inviteConference. Room, anchor and generation are forwarded
    // unchanged to the call owner's checked variant.
    internal suspend fun inviteConferenceChecked(
        peerAccountId: String,
        roomId: String,
        anchorId: String,
        generation: Long,
    ) {
        operations.run {
            if (closed.get() || requiresServerAuthorization) {
                throw IllegalStateException("CONFERENCE_RUNTIME_UNAVAILABLE")
            }
            checkNotNull(callRuntimeOwner).inviteConferenceChecked(peerAccountId, roomId, anchorId, generation)
        }
    }

    /** Leaving stays possible while server authorization is pending; only a closed runtime refuses. */
    internal suspend fun leaveConferenceChecked(roomId: String): Unit? {
        // Returns null when there is no call runtime, rather than throwing as the invite path
        // does.
        return operations.run {
            if (closed.get()) {
                throw IllegalStateException("CONFERENCE_RUNTIME_UNAVAILABLE")
            }
            callRuntimeOwner?.leaveConferenceChecked(roomId)
        }
    }

    // Uses the same rules as leaveConferenceChecked, keyed by invitation id instead of room id.
    internal suspend fun leavePendingConferenceChecked(invitationId: UUID): Unit? {
        return operations.run {
            if (closed.get()) {
                throw IllegalStateException("CONFERENCE_RUNTIME_UNAVAILABLE")
            }
            callRuntimeOwner?.leavePendingConferenceChecked(invitationId)
        }
    }

    // Does not enter the gate; it returns false when closed, without a call owner, or when the
    // owner refuses.
    internal fun setConferenceMicrophoneMutedChecked(roomId: String, muted: Boolean): Boolean =
        !closed.get() && callRuntimeOwner?.setConferenceMicrophoneMutedChecked(roomId, muted) == true

    // Accepting needs authorization as well, like inviting; declining and leaving below only need
    // the runtime to be open.
    internal suspend fun acceptConference(invitationId: UUID) {
        operations.run {
            if (closed.get() || requiresServerAuthorization) {
                throw IllegalStateException("CONFERENCE_RUNTIME_UNAVAILABLE")
            }
            checkNotNull(callRuntimeOwner).acceptConference(invitationId)
        }
    }

    // Declining is allowed while authorization is pending. check throws IllegalStateException when
    // closed, and the result is null without a call runtime.
    internal suspend fun declineConference(invitationId: UUID): Unit? {
        return operations.run {
            check(!closed.get()) { "CONFERENCE_RUNTIME_UNAVAILABLE" }
            callRuntimeOwner?.declineConference(invitationId)
        }
    }

    internal suspend fun leaveConference(): Unit? {
        return operations.run {
            check(!closed.get()) { "CONFERENCE_RUNTIME_UNAVAILABLE" }
            callRuntimeOwner?.leaveConference()
        }
    }

    // Runs under the outgoing mutex, so a retry never overlaps another outgoing operation. A
    // closed runtime returns null. While authorization is pending it returns RetryPending with
    // "AUTH_REQUIRED" without contacting the network. A local-only runtime has no retrier and also
    // returns null.
    suspend fun retryOutgoingMessage(messageId: String): OutgoingMessageResult? {
        return operations.run {
            outgoingOperationMutex.withLock {
                when {
                    closed.get() -> null
                    requiresServerAuthorization ->
                        OutgoingMessageResult.RetryPending(messageId, "AUTH_REQUIRED")
                    else -> outgoingRetrier?.invoke(messageId)
                }
            }
        }
    }

    // Quietly does nothing unless the network is ready, so pending messages stay queued for a
    // later call.
    suspend fun retryPendingOutgoing() {
        operations.run {
            outgoingOperationMutex.withLock {
                if (networkReady) pendingOutgoingRetrier?.invoke()
            }
        }
    }

    // The timestamp defaults to the current wall-clock time and is passed to the package parser
    // together with the raw JSON.
    suspend fun installProvisioningPackage(
        rawJson: String,
        nowEpochMillis: Long = System.currentTimeMillis()
    ): Unit = withContext(Dispatchers.IO) {
        operations.run { importProvisioningPackage(rawJson, nowEpochMillis) }
    }

    suspend fun pendingRegistrationIdentity(): PendingRegistrationIdentity? {
        return withContext(Dispatchers.IO) {
            operations.run { pendingRegistrationIdentityBlock() }
        }
    }

    // validatedProfileAccountId already goes null on close and without a profile; the explicit
    // checks also require a captured session.
    internal val historyTransferAvailable: Boolean
        get() = !closed.get() &&
            capturedSession != null &&
            validatedProfileAccountId != null

    // The first call that passes the checks builds the billing API; later calls return that same
    // instance.
    internal fun subscriptionApi(): PlayBillingApi? {
        return if (!closed.get() && capturedSession != null && validatedProfileAccountId != null) {
            playBillingApi
        } else {
            null
        }
    }

    private val sourceDeviceLink: DeviceLinkSourceCoordinator
        get() = sourceDeviceLinkDelegate.value


    // Device-link work runs on the IO dispatcher, only while the runtime is open.
    private suspend fun <T> withDeviceLink(block: suspend () -> T): T =
        operations.run {
            // requireOpen is checked again after admission through the gate, before any
            // device-link work switches to IO.
            operations.requireOpen()
            withContext(Dispatchers.IO) { block() }
        }

    // The source link gets its own HTTP engine and transport, separate from the messaging
    // transport, but shares the runtime's authorization session object. Its store is scoped to the
    // captured session.
    private fun buildSourceDeviceLink(): DeviceLinkSourceCoordinator {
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

    // The target side has no account yet, so its HTTP API gets the build-config URL and an engine
    // but no credential provider. Enrollment proofs come from the hardware-backed key store.
    private fun buildTargetDeviceLink(): DeviceLinkTargetCoordinator {
        val endpoint = BackendEndpoint.https(BuildConfig.RAVEN_BACKEND_URL)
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
        if (phase != null && phase != CallPhase.IDLE && phase != CallPhase.TERMINATED) {
            DeviceLinkSourceResult.Failure("DEVICE_LINK_CALL_IN_PROGRESS")
        } else {
            sourceDeviceLink.create()
        }
    }
    // Unlike createSourceDeviceLink, this path does not check the call phase before creating the
    // link.
    internal suspend fun createFreshSourceDeviceLink(): DeviceLinkSourceResult = withDeviceLink {
        sourceDeviceLink.createFresh()
    }
    // Status, approve and abort forward the link id, and the fingerprint for approval, unchanged
    // to the source coordinator.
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
        if (capturedSession == null) {
            // A stored session configuration is turned into a binding; with nothing stored the
            // result is null.
            backendSessionStore.load()?.let(BackendProfileBinding::from)
        } else {
            null
        }
    }

    internal suspend fun completeTargetDeviceLink(): DeviceLinkTargetResult =
        withDeviceLink { targetDeviceLink.complete() }

    internal suspend fun resumeTargetDeviceLink(): DeviceLinkTargetResult =
        withDeviceLink { targetDeviceLink.resume() }

    // Scanning a link payload is refused with IllegalStateException once a profile is installed.
    // The metadata reports the app version from build config plus the device's SDK level,
    // manufacturer and model.
    internal suspend fun beginTargetDeviceLink(payload: String): DeviceLinkTargetResult {
        return withDeviceLink {
            check(capturedSession == null) { "A profile is already installed" }
            targetDeviceLink.scan(
                payload = payload,
                metadata = AndroidDeviceClientMetadata(
                    BuildConfig.VERSION_NAME,
                    BuildConfig.VERSION_CODE.toLong(),
                    Build.VERSION.SDK_INT,
                    Build.MANUFACTURER,
                    Build.MODEL,
                ),
            )
        }
    }

    // A runtime without a captured session throws
    // HistoryTransferException("TRANSFER_PROFILE_MISMATCH") after admission. Otherwise a new store
    // scoped to that session is built for each call and used on IO.
    private suspend fun <T> withHistoryStore(
        block: suspend (SqlCipherHistoryTransferStore) -> T,
    ): T = operations.run {
        operations.requireOpen()
        val session = capturedSession ?: throw HistoryTransferException("TRANSFER_PROFILE_MISMATCH")
        withContext(Dispatchers.IO) { block(historyStore(session)) }
    }

    // An export is refused with TRANSFER_CALL_IN_PROGRESS while a call is in any phase other than
    // IDLE or TERMINATED. Without an attachment service the export reads media from the empty
    // source, and allowMissingMedia picks which missing-media policy the store applies.
    internal suspend fun exportHistory(
        key: HistoryTransferKey,
        allowMissingMedia: Boolean,
    ): HistoryTransferExport = withHistoryStore { store ->
        if (callRuntimeOwner?.currentState()?.phase?.let { it != CallPhase.IDLE && it != CallPhase.TERMINATED } == true) {
            throw HistoryTransferException("TRANSFER_CALL_IN_PROGRESS")
        }
        store.exportEncrypted(
            key = key,
            mediaSource = attachments ?: EmptyHistoryTransferMediaSource,
            policy = if (allowMissingMedia) {
                HistoryTransferMissingMediaPolicy.ALLOW_MISSING_MEDIA
            } else {
                HistoryTransferMissingMediaPolicy.REQUIRE_CACHED_MEDIA
            },
        )
    }

    // The stream opener is passed on so the extension below can open and read the document on the
    // IO dispatcher.
    internal suspend fun importHistoryDocument(
        open: () -> InputStream,
        key: HistoryTransferKey,
    ): HistoryTransferImportReceipt = withHistoryStore { store ->
        store.importHistoryDocument(open, key)
    }

    // The encrypted bytes are written through the opener by the store, inside the same admission
    // and session checks as the other history calls.
    internal suspend fun saveHistoryDocument(
        open: () -> OutputStream,
        encrypted: ByteArray,
    ) {
        withHistoryStore { store -> store.saveHistoryDocument(open, encrypted) }
    }

    internal suspend fun historyArchives(): List<HistoryTransferArchiveSummary> =
        withHistoryStore { store -> store.historyArchivesRequest() }

    internal suspend fun exportHistoryArchive(
        id: String,
        key: HistoryTransferKey,
    ): HistoryTransferExport =
        withHistoryStore { store ->
            store.exportArchiveRequest(id, key)
        }

    // A missing archive surfaces as IllegalStateException("TRANSFER_RESTORE_FAILED") rather than a
    // null result.
    internal suspend fun readHistoryArchive(
        id: String,
    ): HistoryTransferArchive =
        withHistoryStore { store ->
            checkNotNull(store.readArchive(id)) { "TRANSFER_RESTORE_FAILED" }
        }

    // A null result means success, including the case where the same account is already
    // configured; any other value is an error code from createAccount.
    suspend fun registerAccount(
        username: String,
        displayName: String,
    ): String? = withContext(Dispatchers.IO) {
        operations.run { createAccount(username, displayName) }
    }

    // Directory search does not go through the operation gate. A closed or local-only runtime
    // fails with a code before any request is made, and the two codes are the invalid-input and
    // generic failure codes handed to runtimeDirectoryRequest.
    suspend fun searchPeople(query: String): NetworkResult<List<RavenDirectoryPerson>> {
        if (closed.get()) return NetworkResult.Failure("RUNTIME_CLOSED")
        val api = accountDirectoryApi ?: return NetworkResult.Failure("ACCOUNT_SEARCH_NOT_CONFIGURED")
        return runtimeDirectoryRequest("INVALID_SEARCH_QUERY", "ACCOUNT_SEARCH_FAILED") {
            api.searchPeople(query)
        }
    }

    // Follows the same pattern as searchPeople, with nearby-specific failure codes; the
    // coordinates and session id are passed through unchanged.
    suspend fun discoverNearby(
        latitude: Double,
        longitude: Double,
        sessionId: String,
    ): NetworkResult<RavenNearbyDiscovery> {
        if (closed.get()) return NetworkResult.Failure("RUNTIME_CLOSED")
        val api = nearbyApi ?: return NetworkResult.Failure("NEARBY_NOT_CONFIGURED")
        return runtimeDirectoryRequest("INVALID_NEARBY_REQUEST", "NEARBY_DISCOVERY_FAILED") {
            api.discoverNearby(latitude, longitude, sessionId)
        }
    }

    /**
     * Verification preparation is serialized with the other outgoing operations.
     */
    suspend fun preparePeerVerification(peerAccountId: String): PeerVerificationPreparationResult {
        return operations.run {
            if (closed.get()) {
                return@run PeerVerificationPreparationResult.Unavailable("RUNTIME_CLOSED", false)
            }
            // The second argument is true only when the transport state is PREKEY_SYNC_PENDING; a
            // local-only runtime reports NOT_CONFIGURED and gets false.
            val service = peerVerificationService
                ?: return@run PeerVerificationPreparationResult.Unavailable(
                    "VERIFICATION_NOT_AVAILABLE",
                    messagingTransportState == MessagingTransportState.PREKEY_SYNC_PENDING,
                )
            outgoingOperationMutex.withLock {
                operations.requireOpen()
                service.prepare(peerAccountId)
            }
        }
    }

    // Follows the same admission pattern as preparation: closed and unavailable cases return
    // Rejected before the outgoing mutex is taken.
    suspend fun confirmPeerVerification(
        peerAccountId: String,
        scannedQrPayloads: List<String>,
    ): PeerVerificationConfirmationResult {
        return operations.run {
            if (closed.get()) return@run PeerVerificationConfirmationResult.Rejected("RUNTIME_CLOSED")
            val service = peerVerificationService
                ?: return@run PeerVerificationConfirmationResult.Rejected("VERIFICATION_NOT_AVAILABLE")
            outgoingOperationMutex.withLock {
                operations.requireOpen()
                service.confirm(peerAccountId, scannedQrPayloads)
            }
        }
    }

    // Reconciliation also runs under the outgoing mutex, so it cannot interleave with preparation,
    // confirmation or message retries.
    suspend fun reconcilePeerVerification(peerAccountId: String): PeerVerificationTrustResult {
        return operations.run {
            if (closed.get()) return@run PeerVerificationTrustResult.Unavailable("RUNTIME_CLOSED")
            val service = peerVerificationService
                ?: return@run PeerVerificationTrustResult.Unavailable("VERIFICATION_NOT_AVAILABLE")
            outgoingOperationMutex.withLock {
                operations.requireOpen()
                service.reconcile(peerAccountId)
            }
        }
    }

    // Returns null when closed or while authorization is required. Conference notifications and
    // group features are refreshed after the message sync even when there is no incoming
    // coordinator. If the sync throws, neither refresh runs.
    suspend fun syncIncoming(limit: Int = 100): InboundBatchResult? {
        if (closed.get() || requiresServerAuthorization) {
            return null
        }
        return operations.run {
            if (requiresServerAuthorization) {
                // Authorization may have become required while waiting for the operation gate.
                return@run null
            }
            val result = incomingCoordinator?.sync(limit)
            callRuntimeOwner?.refreshConferenceNotifications()
            chatFeatures?.refreshAfterIncoming()
            result
        }
    }

    /**
     * Call signals are synchronized independently from message delivery.
     */
    suspend fun syncIncomingCalls(limit: Int = 100): IncomingCallSignalSyncResult? {
        // Unlike syncIncoming there is no authorization check, so call signals are pulled even
        // while messaging waits for authorization.
        if (closed.get()) {
            return null
        }
        return operations.run {
            callRuntimeOwner?.syncIncoming(limit)
        }
    }

    // This snapshot read, the media handle capture and the state read below skip the gate and
    // check only the closed flag.
    suspend fun actualCallControlSnapshot(): CallControlSnapshot? {
        if (closed.get()) {
            return null
        }
        return callRuntimeOwner?.actualCallControlSnapshot()
    }
    internal suspend fun captureCallUiMediaHandles(
        callId: CallId,
        expectedGeneration: Long
    ): CallUiMediaHandles? {
        if (closed.get()) {
            return null
        }
        return callRuntimeOwner?.captureUiMediaHandles(
            callId = callId,
            expectedGeneration = expectedGeneration
        )
    }
    suspend fun currentCallState(): CallState? {
        if (closed.get()) {
            return null
        }
        return callRuntimeOwner?.currentState()
    }
    // The IfCurrent variants carry the expected generation to the call owner. Accepting is refused
    // while authorization is required, but rejecting, hanging up and resetting are not.
    suspend fun acceptIncomingCallIfCurrent(
        callId: CallId,
        expectedGeneration: Long
    ): IncomingCallLocalControlResult? = operations.runIfOpen {
        if (closed.get() || requiresServerAuthorization) {
            null
        } else {
            callRuntimeOwner?.acceptIncomingIfCurrent(callId, expectedGeneration)
        }
    }
    suspend fun rejectIncomingCallIfCurrent(
        callId: CallId,
        expectedGeneration: Long,
        reason: CallRejectReason = CallRejectReason.DECLINED
    ): IncomingCallLocalControlResult? = operations.runIfOpen {
        if (closed.get()) {
            null
        } else {
            callRuntimeOwner?.rejectIncomingIfCurrent(callId, expectedGeneration, reason)
        }
    }
    suspend fun hangupCallIfCurrent(callId: CallId, expectedGeneration: Long): CallCoordinatorEventResult? = operations.runIfOpen {
        if (closed.get()) {
            null
        } else {
            callRuntimeOwner?.hangupIfCurrent(callId, expectedGeneration)
        }
    }
    suspend fun resetTerminatedCallIfCurrent(callId: CallId, expectedGeneration: Long): CallCoordinatorEventResult? = operations.runIfOpen {
        if (closed.get()) {
            null
        } else {
            callRuntimeOwner?.resetTerminatedIfCurrent(callId, expectedGeneration)
        }
    }
    // Without a call runtime there is nothing to wait for, so the method reports true.
    suspend fun awaitBackgroundCallIngress(): Boolean = operations.run {
        callRuntimeOwner?.awaitBackgroundIngress() ?: true
    }
    // Checks closed before and after admission and refuses while authorization is pending. A peer
    // that privacy controls block gets Rejected("PEER_BLOCKED", true) without the call owner being
    // asked; with no privacy controls, null == false is false and the call proceeds.
    suspend fun startOutgoingCall(
        peerAccountId: String,
        mediaMode: CallMediaMode
    ): OutgoingCallStartResult? {
        if (closed.get()) {
            return null
        }
        return operations.runIfOpen {
            if (closed.get() || requiresServerAuthorization) {
                return@runIfOpen null
            }
            if (
                privacyControls?.mayCommunicateWith(peerAccountId) == false
            ) {
                return@runIfOpen OutgoingCallStartResult.Rejected(
                    "PEER_BLOCKED",
                    true
                )
            }
            callRuntimeOwner?.startOutgoing(peerAccountId, mediaMode)
        }
    }
    // Follows the same double closed check and authorization refusal as startOutgoingCall, but
    // without the block check.
    suspend fun acceptIncomingCall(callId: CallId): IncomingCallLocalControlResult? {
        if (closed.get()) {
            return null
        }
        return operations.runIfOpen {
            if (closed.get() || requiresServerAuthorization) {
                return@runIfOpen null
            }
            callRuntimeOwner?.acceptIncoming(callId)
        }
    }

    // Each call action checks the closed flag again once admitted, since the runtime may close meanwhile.
    suspend fun rejectIncomingCall(
        callId: CallId,
        reason: CallRejectReason,
    ): IncomingCallLocalControlResult? =
        if (closed.get()) {
            null
        } else {
            operations.runIfOpen {
                if (closed.get()) {
                    null
                } else {
                    callRuntimeOwner?.rejectIncoming(callId, reason)
                }
            }
        }

    suspend fun hangupCall(callId: CallId): CallCoordinatorEventResult? =
        if (closed.get()) {
            null
        } else {
            operations.runIfOpen {
                if (closed.get()) {
                    null
                } else {
                    callRuntimeOwner?.hangup(callId)
                }
            }
        }

    suspend fun resetCall(): CallCoordinatorEventResult? =
        if (closed.get()) {
            null
        } else {
            operations.runIfOpen {
                if (closed.get()) {
                    null
                } else {
                    callRuntimeOwner?.reset()
                }
            }
        }

    suspend fun resetTerminatedCall(expectedCallId: CallId): CallCoordinatorEventResult? =
        if (closed.get()) {
            null
        } else {
            operations.runIfOpen {
                if (closed.get()) {
                    null
                } else {
                    callRuntimeOwner?.resetTerminated(expectedCallId)
                }
            }
        }

    // Repository initialization comes first, because recovery and draft reconciliation read it.
    // Outgoing work that was paused for authorization is resumed only after an accepted retry, and
    // the flag is cleared so a later refresh doesn't repeat it. Media drafts are reconciled last.
    // With ||, the ephemeral attachment path is tried only when queueing the encoded attachment as
    // text returns null.
    private suspend fun openPrepared() {
        operations.run {
            chatRepository.initialize()
            recoverLocalOutgoing?.invoke()
            if (acceptedAuthorizationRetry) {
                resumeAuthorizationOutgoing?.invoke()
                acceptedAuthorizationRetry = false
            }
            // A draft counts as handled once it is queued as text or as an ephemeral attachment.
            mediaDraftOwner.reconcileBeforeReady(mediaCacheCleaner) { conversation, attachment ->
                chatRepository.outgoingMessageWithText(
                    conversationId = conversation,
                    text = attachment.encodeForE2ee(),
                ) != null || chatRepository.outgoingEphemeralAttachment(
                    conversationId = conversation,
                    attachment = attachment,
                ) != null
            }
        }
    }

    // Parsing happens before anything is saved, so a malformed or expired package throws and
    // leaves the stored session unchanged. The outgoing mutex is taken before protocolMutex, the
    // same order createAccount uses.
    private suspend fun importProvisioningPackage(rawJson: String, nowEpochMillis: Long) {
        outgoingOperationMutex.withLock {
            operations.requireOpen()
            val provisioningPackage = BackendProvisioningPackage.parse(rawJson, nowEpochMillis)
            protocolMutex.withLock { backendSessionStore.save(provisioningPackage.toSessionConfiguration()) }
        }
    }

    // Takes the locks in the same order as registration, so resuming an identity cannot interleave
    // with a prepare or complete step.
    private suspend fun pendingRegistrationIdentityBlock(): PendingRegistrationIdentity? = outgoingOperationMutex.withLock {
        operations.requireOpen()
        protocolMutex.withLock {
            pendingRegistration.identityForResume(BuildConfig.RAVEN_BACKEND_URL)
        }
    }

    // Takes the next revision number from the runtime's registration sequence.
    private suspend fun revisionForPushRegistration(): Long = pushRegistrationSequence.next()

    /**
     * The revision is fixed here, so every call, including repeats with different tokens,
     * registers under that same value.
     */
    private fun pushRegistrationBody(
        api: PushEndpointApi,
        revision: Long,
    ): suspend (PushRoutingToken) -> NetworkResult<PushRegistrationReceipt> = { token ->
        // Registers the token under the revision captured when this lambda was created.
        api.register(token, revision)
    }

    // Holds the outgoing mutex for the whole flow, including the network request. protocolMutex is
    // taken only around store access. BackendProfileBindingException and
    // RegistrationSessionConflictException thrown anywhere inside are turned into codes instead of
    // propagating.
    private suspend fun createAccount(
        username: String,
        displayName: String
    ): String? {
        return try {
            outgoingOperationMutex.withLock {
                operations.requireOpen()
                val existing = protocolMutex.withLock { backendSessionStore.load() }
                if (existing != null) {
                    // The username is normalized before comparison: " @Alice " becomes "alice". A
                    // match returns null as success; any other stored account returns
                    // ACCOUNT_ALREADY_CONFIGURED.
                    val normalized = username.trim().removePrefix("@").lowercase()
                    if (existing.accountId == normalized) null
                    else "ACCOUNT_ALREADY_CONFIGURED"
                } else {
                    val attempt = try {
                        protocolMutex.withLock {
                            pendingRegistration.prepare(BuildConfig.RAVEN_BACKEND_URL, username, displayName)
                        }
                    } catch (e: PendingRegistrationConflictException) {
                        // The return exits only the withLock block, so the error code becomes the
                        // method's result.
                        return@withLock "REGISTRATION_ATTEMPT_CONFLICT"
                    } catch (e: IllegalArgumentException) {
                        return@withLock "INVALID_REGISTRATION"
                    }
                    // The network call runs without holding protocolMutex.
                    when (val result = PublicEnrollmentApi(
                        BuildConfig.RAVEN_BACKEND_URL,
                        createRavenBackendHttpEngine()
                    ).register(attempt)) {
                        is NetworkResult.Success -> {
                            // The prepared attempt is completed with the server's answer; if
                            // another session was stored meanwhile, the conflict is reported as
                            // ACCOUNT_ALREADY_CONFIGURED.
                            try {
                                protocolMutex.withLock { pendingRegistration.complete(attempt, result.value) }
                                null
                            } catch (e: RegistrationSessionConflictException) {
                                "ACCOUNT_ALREADY_CONFIGURED"
                            }
                        }

                        is NetworkResult.Failure -> {
                            // Only USERNAME_TAKEN discards the prepared attempt. Other failure
                            // codes are returned while the attempt stays stored.
                            if (result.code == "USERNAME_TAKEN") {
                                protocolMutex.withLock { pendingRegistration.discardRejected(attempt) }
                            }
                            result.code
                        }
                    }
                }
            }
        } catch (failure: BackendProfileBindingException) {
            backendProfileRegistrationFailureCode(failure)
        } catch (e: RegistrationSessionConflictException) {
            "ACCOUNT_ALREADY_CONFIGURED"
        }
    }

    // Builds a new store for each use, scoped to the given session; nothing is cached between
    // history calls.
    private fun historyStore(session: BackendSessionConfiguration) =
        SqlCipherHistoryTransferStore(database, session)

    // Retiring prepared publications and cleaning up media drafts are grouped so that a failure in
    // either is captured rather than thrown. If both the drain and the cache reconciliation fail,
    // the reconciliation failure is thrown and the drain failure is dropped. Each path closes the
    // database under protocolMutex before throwing.
    private suspend fun closeDatabaseAfterDrain() {
        val drainFailure = runCatching {
            try {
                attachments?.retirePreparedPublicationsAfterDrain()
            } finally {
                mediaDraftOwner.cleanupAfterDrain(mediaCacheCleaner)
            }
        }.exceptionOrNull()
        chatFeatures?.closeServicesAfterDrain()
        // The database is closed under the protocol lock even when draining or reconciliation fails.
        val reconciliationFailure = runCatching { mediaCacheCleaner.closeReconciliation() }.exceptionOrNull()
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

    // Order matters: admission stops first so no new operation starts while parts are torn down.
    // Maintenance, media preparation and drafts stop before the UI media owner is retired, and
    // the group and social workers before their services are closed with the database. The
    // call runtime and the database are closed last, as separate actions handed to the operation
    // gate.
    suspend fun closeSafely() {
        closeCompletion.close {
            operations.stopAdmission()
            contentMaintenance?.stop()
            mediaMaintenance.stop()
            mediaOperations.stopPreparing()
            draftOwner.close()
            mediaDraftOwner.retireUi()
            chatFeatures?.stopWorkersAndJoin()
            operations.closeAfterLocalShutdown(
                { callRuntimeOwner?.shutdown() },
                { closeDatabaseAfterDrain() },
            )
        }
    }

    // Blocks the caller until the suspending shutdown has finished.
    override fun close() {
        runBlocking { closeSafely() }
    }

    // Besides building runtimes, the companion offers standalone session install and clear helpers
    // that open and close their own database handle.
    companion object {
        /**
         * Builds a normal runtime; passing a null retry capture makes construction load the stored
         * session.
         */
        suspend fun create(context: Context): RavenRuntime = createOwned(context, null)

        /**
         * Construction runs on IO through constructOwnedResourceOn, which is also given
         * closeSafely as the runtime's cleanup.
         */
        private suspend fun createOwned(
            context: Context,
            retry: AuthorizationRetryCapture?,
        ): RavenRuntime =
            constructOwnedResourceOn(
                Dispatchers.IO,
                { runtime: RavenRuntime -> runtime.closeSafely() },
                { resources -> constructRuntime(context, retry, resources) },
            )

        /**
         * Builds a runtime on the open database. Without a stored session only the local parts exist
         * (chat history, drafts, registration); with one the messaging, presence, privacy, content,
         * conference and call parts are built on its authorized transport. Every part that holds
         * work or a handle is owned by resources until the runtime adopts it.
         */
        // The chat repository of a runtime without a profile keeps local history under this owner;
        // sending needs a validated profile, so nothing is ever sent under it.
        private const val LOCAL_PROFILE_ACCOUNT = "local"

        /**
         * Each long-lived part is registered with resources right after it is built, together with
         * its own release action (abort, close, shutdown or a stop helper).
         */
        private suspend fun constructRuntime(
            context: Context,
            retry: AuthorizationRetryCapture?,
            resources: RuntimeConstructionResources,
        ): RavenRuntime {
            // The database is owned first, so a failure anywhere later in construction still leads
            // to its close.
            val database = resources.own(openDatabase(context)) { closeDatabase(it) }
            val backendSessionStore = SqlCipherBackendSessionStore(database)
            // These mutexes are shared by every service built below, so protocol state, outgoing
            // operations and media transfers are serialized across them.
            val protocolMutex = Mutex()
            val outgoingOperationMutex = Mutex()
            val operations = RuntimeOperationGate()
            val mediaOperations = RuntimeMediaOperationRunner(operations)
            val transfers = Mutex()
            val mediaRoot = File(context.cacheDir, "secure-media")
            // A retry reuses the captured session instead of reading the store, so it binds to
            // exactly the session whose authorization it is probing.
            val session = retry?.session ?: protocolMutex.withLock { backendSessionStore.load() }
            // Without a session only local parts are built. The repository is owned by the local
            // placeholder account, messages are queued by a local-only sender, and the transport
            // state is NOT_CONFIGURED. The media cache cleaner still works on the same
            // secure-media directory.
            if (session == null) {
                val repository = createSqlCipherChatRepository(database, LOCAL_PROFILE_ACCOUNT)
                val references = RuntimeMediaReferences(repository)
                return RavenRuntime(
                    chatRepository = repository,
                    outgoingTextSender = RuntimeOutgoingTextSender(
                        delegate = LocalOnlyQueuedOutgoingTextSender(repository),
                        operations = operations,
                        deliveryMutex = Mutex(),
                        validatedProfile = null,
                    ),
                    messagingTransportState = MessagingTransportState.NOT_CONFIGURED,
                    accountDirectoryApi = null,
                    nearbyApi = null,
                    incomingCoordinator = null,
                    callRuntimeOwner = null,
                    peerVerificationService = null,
                    protocolMutex = protocolMutex,
                    operations = operations,
                    outgoingOperationMutex = outgoingOperationMutex,
                    backendSessionStore = backendSessionStore,
                    database = database,
                    draftProfileKey = null,
                    mediaDraftOwner = RuntimeMediaDraftOwner(null),
                    mediaCacheCleaner = MediaDraftCacheCleaner(
                        root = mediaRoot,
                        referencedFileIds = MediaCacheCleaner(references)::invoke,
                        transfers = transfers,
                        referenceGuard = references,
                    ),
                    mediaOperations = mediaOperations,
                )
            }
            val localAddress = MessagingDeviceAddress(MessagingAccountId(session.accountId), session.deviceId)
            val profile = RuntimeDraftProfileKey(session.endpoint.baseUrl, session.accountId, session.deviceId)
            val authorizationStore = SqlCipherBackendAuthorizationStore(database, session)
            // A retry carries the captured lease; otherwise the lease comes from the store scoped
            // to this session.
            val authorizationLease = retry?.lease ?: authorizationStore.load()
            // A retry runs on a fresh probe of the captured lease; the runtime that began it adopts
            // the probe only once the store accepts it.
            val authorizationProbe = retry?.let { authorizationStore.beginExplicitProbe(it.lease) }
            // During a retry the transport runs on the probe's authorization, so requests made
            // during construction test the new authorization rather than the old one.
            val authorization = authorizationProbe?.authorization ?: authorizationLease.authorization
            val transport = AuthenticatedBackendTransport(
                session.endpoint,
                session.credentialProvider(),
                createRavenBackendHttpEngine(),
                authorization = authorization,
            )
            val backendApi = AuthenticatedRavenBackendApi(transport)
            val protocolBackend = SqlCipherProtocolStateBackend(database)
            val serializer = MessagingSerializer(protocolMutex)
            // When authorization is required, prekey publication is skipped entirely. Otherwise a
            // stable bundle for this device is loaded or generated under protocolMutex and
            // published. A failed publication leaves the state PREKEY_SYNC_PENDING but does not
            // stop construction. The chosen state is fixed for the runtime's lifetime.
            val transportState = when {
                authorization.isAuthRequired -> MessagingTransportState.AUTH_REQUIRED
                else -> {
                    val bundle = protocolMutex.withLock {
                        PersistentPreKeyBundleManager(protocolBackend).loadOrGenerateStable(session.deviceId)
                    }
                    if (AuthenticatedRavenPreKeyPublisher(transport).publish(bundle) is NetworkResult.Success) {
                        MessagingTransportState.READY
                    } else {
                        MessagingTransportState.PREKEY_SYNC_PENDING
                    }
                }
            }
            // The transport state is fixed, but authorization is read on every call, so this turns
            // false as soon as authorization becomes required after construction.
            val networkAllowed = {
                transportState == MessagingTransportState.READY && !authorization.isAuthRequired
            }
            // Privacy policy is stored in the protocol backend under the local address, and the
            // repository, services and call runtime below read it through the same instance.
            val privacy = LocalPrivacyControls(PersistentLocalPrivacyPolicyStore(protocolBackend, localAddress))
            // The direct repository asks privacy controls before accepting messages from a peer
            // and before sharing read receipts.
            val direct = createSqlCipherChatRepository(
                database,
                session.accountId,
                mayReceiveFromPeer = privacy::mayCommunicateWith,
                mayShareReceipt = privacy::mayShareReceipt,
            )
            val directory = DefaultE2eeDeviceDirectoryRepository(backendApi)
            // Each call to these local helpers builds a new outbox, resolver or delivery engine.
            // Every ciphertext domain (messages, capability control, conference control, receipts)
            // gets its own outbox, and each outbox is paired with its own resolver and delivery.
            fun outbox(domain: CiphertextQueueDomain) =
                TransactionalE2eeOutbox.create(protocolBackend, localAddress, domain = domain)
            fun resolver(outbox: TransactionalE2eeOutbox) = createVerificationGatedSessionResolver(
                database, protocolBackend, direct, directory, outbox, localAddress, serializer,
            )
            fun delivery(outbox: TransactionalE2eeOutbox) =
                SecureMessageDeliveryEngine(outbox.queue(), backendApi, authorization = authorization)
            // Chat features are aborted if construction fails after this point. The runtime's
            // repository is the one chat features expose, not the raw direct repository.
            val chatFeatures = resources.own(
                RuntimeChatFeatures(
                    context = context.applicationContext,
                    database = database,
                    backend = protocolBackend,
                    localAddress = localAddress,
                    direct = direct,
                    directory = directory,
                    api = backendApi,
                    serializer = serializer,
                    authorization = authorization,
                    operations = operations,
                    privacy = privacy,
                    networkAllowed = networkAllowed,
                ),
            ) { it.abort() }
            // This signal is woken both when capability control work is queued and when local
            // content changes; content maintenance waits on it.
            val signal = RuntimeContentWorkSignal()
            val messageOutbox = outbox(CiphertextQueueDomain.MESSAGE)
            val messageResolver = resolver(messageOutbox)
            val capabilityOutbox = outbox(CiphertextQueueDomain.CAPABILITY_CONTROL)
            val policyApi = HttpContentPolicyApi(session, transport)
            // Capability coordination writes ordinary messages to the message outbox and control
            // traffic to its own outbox, which has a separate delivery engine.
            val contentCapabilities = EphemeralCapabilityCoordinator(
                database = database,
                capturedSession = session,
                ordinaryOutbox = messageOutbox,
                controlOutbox = capabilityOutbox,
                resolver = messageResolver,
                policyApi = policyApi,
                controlDelivery = delivery(capabilityOutbox),
                onControlWorkAvailable = { wakeContentSignal(signal) },
            )
            val retention = createSqlCipherEphemeralMessageAccess(
                database, direct, messageOutbox, session, AndroidMessageRetentionTimeSource(context),
            )
            // The outgoing coordinator refuses peers that privacy controls block and routes
            // ephemeral sends through the capability coordinator and retention store.
            val outgoingCoordinator = SecureOutgoingMessageCoordinator(
                repository = direct,
                sessionResolver = messageResolver,
                outbox = messageOutbox,
                deliveryEngine = delivery(messageOutbox),
                ephemeral = SecureEphemeralOutgoingCoordinator(
                    database, session, direct, messageOutbox, contentCapabilities, policyApi, retention,
                ),
                maySendToPeer = privacy::mayCommunicateWith,
            )
            val conferenceOutbox = outbox(CiphertextQueueDomain.CONFERENCE_CONTROL)
            // Conference invites are accepted only when the incoming-call privacy decision for
            // that peer is ALLOW.
            val conferenceControl = resources.own(
                ConferenceControlService(
                    backend = protocolBackend,
                    localAddress = localAddress,
                    outbox = conferenceOutbox,
                    resolver = resolver(conferenceOutbox),
                    serializer = serializer,
                    delivery = delivery(conferenceOutbox),
                    mayCommunicateWith = privacy::mayCommunicateWith,
                    mayReceiveInvite = { peer -> privacy.incomingDecision(peer) == IncomingCallPrivacyDecision.ALLOW },
                ),
            ) { it.close() }
            val peerVerificationService = createPeerVerificationService(
                database, protocolBackend, direct, directory, localAddress, serializer,
            )
            // Inbound ciphertext is stored through a serialized store that routes control messages
            // to groups, conferences and content capabilities, and reports identity changes to the
            // verification service.
            val incomingCoordinator = SecureInboundMessageCoordinator(
                api = AuthenticatedIncomingCiphertextApi(transport, localAddress),
                localStore = SerializedAtomicIncomingMessageStore(
                    createSqlCipherInboundMessageStore(
                        database,
                        direct,
                        localAddress,
                        IncomingControls(chatFeatures, conferenceControl, contentCapabilities),
                    ),
                    serializer,
                    IncomingCoordinator(peerVerificationService),
                ),
            )
            val receiptOutbox = outbox(CiphertextQueueDomain.RECEIPT_CONTROL)
            // Receipts are rate-limited through a store that also checks whether a receipt may be
            // shared, and they go out through their own outbox.
            val messageReceipts = ChatMessageReceiptService(
                resolver = resolver(receiptOutbox),
                outbox = receiptOutbox,
                delivery = delivery(receiptOutbox),
                rateLimitStore = ChatReceiptStore(database, privacy::mayShareReceipt),
                mayShareReceipt = privacy::mayShareReceipt,
                serializer = serializer,
            )
            // Group messages wait with the code of what holds the network back.
            val secureSender = chatFeatures.sender(SecureCoordinatorOutgoingTextSender(outgoingCoordinator)) {
                // Example: when authorization becomes required after construction, this gives
                // "AUTH_REQUIRED"; otherwise it gives the fixed state name, such as
                // "PREKEY_SYNC_PENDING".
                if (authorization.isAuthRequired) MessagingTransportState.AUTH_REQUIRED.name else transportState.name
            }
            // While authorization is required, texts go to a local-only sender that queues them
            // with "AUTH_REQUIRED" instead of the secure sender.
            val outgoingTextSender = RuntimeOutgoingTextSender(
                delegate = secureSender,
                operations = operations,
                deliveryMutex = Mutex(),
                validatedProfile = profile,
                authorization = authorization,
                authPausedSender = LocalOnlyQueuedOutgoingTextSender(direct, "AUTH_REQUIRED"),
            )
            val mediaDraftOwner = RuntimeMediaDraftOwner(profile)
            val references = RuntimeMediaReferences(chatFeatures.repository)
            // The file transport is chosen once, when the runtime is built; a runtime constructed
            // without network permission keeps serving attachments from the cache only.
            val fileTransport = if (networkAllowed()) AuthenticatedFileTransport(transport) else CachedOnlyFileTransport
            // Attachment sends and retries take the outgoing mutex through their wrappers, and
            // media work goes through the media operation runner bound to the same gate.
            val attachments = SecureAttachmentService(
                cacheRoot = mediaRoot,
                transport = fileTransport,
                repository = chatFeatures.repository,
                sender = AdmittedMediaTextSender(outgoingTextSender, outgoingOperationMutex),
                retryMessage = ReadyAttachments(outgoingOperationMutex, outgoingTextSender)::invoke,
                operations = mediaOperations,
                pendingDraftOwner = { mediaDraftOwner.store },
                transfers = transfers,
                // A group's media goes out as a copy encrypted for each member.
                groupAttachments = GroupChatAttachmentSender(chatFeatures.groups, fileTransport),
            )
            // Ephemeral media combines attachments, retention and the content policy API, and is
            // closed by its helper if construction fails.
            val ephemeralMedia = resources.own(
                EphemeralMediaAccess(attachments, retention, policyApi, mediaOperations),
            ) { closeEphemeralMedia(it) }
            // Content maintenance reconciles local retention, announces policy, drains capability
            // controls and retries prepared messages under the outgoing mutex whenever
            // networkAllowed is true.
            val contentMaintenance = resources.own(
                RuntimeContentMaintenance(
                    operations = operations,
                    signal = signal,
                    reconcileLocal = LocalContentWork(retention),
                    localContentChanged = { wakeContentSignal(signal) },
                    networkAllowed = networkAllowed,
                    announce = { announceContentPolicy(policyApi) },
                    drainControls = { drainContentControls(contentCapabilities) },
                    retryPending = { retryPendingPreparedLocked(outgoingOperationMutex, outgoingCoordinator) },
                ),
            ) { stopContentMaintenance(it) }
            val callHistory = CallHistoryJournal(PersistentCallHistoryStore(protocolBackend, localAddress))
            val callApi = AuthenticatedCallSignalingApi(transport, localAddress)
            // The call runtime shares protocolMutex with messaging, and it decrypts incoming call
            // signals through a serializer bound to that mutex. If construction fails later, it is
            // shut down.
            val callRuntimeOwner = resources.own(
                RavenCallRuntimeOwner.create(
                    context = context,
                    protocolMutex = protocolMutex,
                    database = database,
                    protocolBackend = protocolBackend,
                    repository = direct,
                    directoryRepository = directory,
                    backendTransport = transport,
                    incomingCallApi = callApi,
                    incomingCallCoordinator = IncomingCallSignalCoordinator(
                        AuthenticatedIncomingCallSignalTransport(callApi),
                        PersistentIncomingCallSignalInbox(
                            PersistentLibSignalCallSignalingDecryptor(protocolBackend, localAddress),
                        ),
                        MutexCallProtocolSerializer(protocolMutex),
                        // A caller whose identity key changed is marked KEY_CHANGED for the user to check.
                        securitySink = IncomingCallCoordinator(peerVerificationService),
                    ),
                    localAddress = localAddress,
                    operations = operations,
                    callHistory = callHistory,
                    privacyControls = privacy,
                    conferenceService = conferenceControl,
                ),
            ) { it.shutdown() }
            // The same proof factory and enrollment state store serve both the coordinator and the
            // actions built from it.
            val proofFactory = DeviceEnrollmentProofFactory(AndroidHardwareKeyStore())
            val enrollmentState = SqlCipherDeviceEnrollmentStateStore(database)
            // A runtime built here has every optional part set. The retry, recovery and resume
            // lambdas capture the coordinators built above, so they act on this runtime's
            // outboxes.
            return RavenRuntime(
                chatRepository = chatFeatures.repository,
                outgoingTextSender = outgoingTextSender,
                attachments = attachments,
                ephemeralMedia = ephemeralMedia,
                messageRetention = retention,
                contentMaintenance = contentMaintenance,
                accountDevices = AuthenticatedAccountDevicesApi(transport, session.accountId, session.deviceId),
                enrollmentActions = EnrollmentFacade(
                    lazy {
                        // The enrollment stack is built only on first use through the facade's
                        // lazy value.
                        DefaultDeviceEnrollmentActions(
                            coordinator = DeviceEnrollmentCoordinator(
                                DefaultDeviceEnrollmentRepository(
                                    AuthenticatedDeviceEnrollmentApi(transport, session.deviceId),
                                ),
                                proofFactory,
                                enrollmentState,
                            ),
                            proofFactory = proofFactory,
                            stateStore = enrollmentState,
                            metadata = {
                                AndroidDeviceClientMetadata(
                                    BuildConfig.VERSION_NAME,
                                    BuildConfig.VERSION_CODE.toLong(),
                                    Build.VERSION.SDK_INT,
                                    Build.MANUFACTURER,
                                    Build.MODEL,
                                )
                            },
                        )
                    },
                ),
                pushEndpoint = AuthenticatedPushEndpointApi(transport),
                outgoingRetrier = { messageId -> deliverQueuedText(outgoingTextSender, messageId) },
                pendingOutgoingRetrier = { retryPendingPreparedMessages(outgoingCoordinator) },
                messagingTransportState = transportState,
                accountDirectoryApi = backendApi,
                nearbyApi = backendApi,
                incomingCoordinator = incomingCoordinator,
                callRuntimeOwner = callRuntimeOwner,
                peerVerificationService = peerVerificationService,
                protocolMutex = protocolMutex,
                operations = operations,
                outgoingOperationMutex = outgoingOperationMutex,
                backendSessionStore = backendSessionStore,
                database = database,
                draftProfileKey = profile,
                recoverLocalOutgoing = { recoverPreparedMessages(outgoingCoordinator) },
                resumeAuthorizationOutgoing = {
                    resumeAuthorizations(
                        outgoingCoordinator,
                        localAddress,
                        contentCapabilities,
                        conferenceControl,
                        chatFeatures,
                    )
                },
                mediaDraftOwner = mediaDraftOwner,
                mediaCacheCleaner = MediaDraftCacheCleaner(
                    root = mediaRoot,
                    referencedFileIds = MediaCacheCleaner(references)::invoke,
                    transfers = transfers,
                    referenceGuard = references,
                ),
                mediaOperations = mediaOperations,
                capturedSession = session,
                authorizationStore = authorizationStore,
                authorizationLease = authorizationLease,
                authorizationProbe = authorizationProbe,
                authorization = authorization,
                messageReceipts = messageReceipts,
                contactPresence = RuntimeContactPresence(ContactPresenceApi(transport, session), direct, privacy),
                callHistory = callHistory,
                privacyControls = privacy,
                conferenceControl = conferenceControl,
                chatFeatures = chatFeatures,
            )
        }

        /**
         * Opens its own database handle, saves the session and closes the handle in finally. A
         * runtime that is already open keeps its captured session; only runtimes constructed later
         * load this one.
         */
        suspend fun installBackendSession(
            context: Context,
            endpointUrl: String,
            accountId: String,
            deviceId: Int,
            bearerToken: ByteArray,
        ) {
            withContext(Dispatchers.IO) {
                val database = openDatabase(context)
                try {
                    SqlCipherBackendSessionStore(database).save(
                        BackendSessionConfiguration.create(endpointUrl, accountId, deviceId, bearerToken),
                    )
                } finally {
                    database.close()
                }
            }
        }

        /**
         * Clears the stored session through a separate handle that is closed afterwards, whether
         * or not clearing succeeds.
         */
        suspend fun clearBackendSession(context: Context) {
            withContext(Dispatchers.IO) {
                val database = openDatabase(context)
                try {
                    SqlCipherBackendSessionStore(database).clear()
                } finally {
                    database.close()
                }
            }
        }

        /**
         * The database key is protected by an Android key protector and kept in no-backup storage,
         * and the factory opens the encrypted database with it.
         */
        internal suspend fun openDatabase(context: Context): RavenEncryptedDatabase {
            val keyManager = DatabaseKeyManager(
                AndroidDatabaseKeyProtector(context),
                NoBackupWrappedDatabaseKeyStorage(context),
            )
            return SqlCipherDatabaseFactory(context, keyManager).open()
        }

        /**
         * Carries the session and lease from the runtime waiting for authorization into
         * construction of the retry runtime.
         */
        private class AuthorizationRetryCapture(
            val session: BackendSessionConfiguration,
            val lease: BackendAuthorizationLease,
        )

        /**
         * The billing transport uses the runtime's authorization object and a fresh HTTP engine.
         * isActive re-reads the closed flag and profile on every check, so the API reports
         * inactive once the runtime closes.
         */
        private fun createPlayBillingApi(runtime: RavenRuntime): HttpPlayBillingApi {
            val session = checkNotNull(runtime.capturedSession)
            return HttpPlayBillingApi(
                session = session,
                transport = AuthenticatedBackendTransport(
                    endpoint = session.endpoint,
                    credentialProvider = session.credentialProvider(),
                    engine = createRavenBackendHttpEngine(),
                    authorization = checkNotNull(runtime.authorization)
                ),
                androidPackageName = "com.taltavex.app.debug",
                isActive = {
                    !runtime.closed.get() && runtime.validatedProfileAccountId != null
                }
            )
        }
    }
}

/**
 * Small request wrappers keep the withHistoryStore lambdas uniform; this one exports one stored
 * archive encrypted under the given key.
 */
private suspend fun SqlCipherHistoryTransferStore.exportArchiveRequest(
    id: String,
    key: HistoryTransferKey,
): HistoryTransferExport = exportArchiveEncrypted(id, key)

private suspend fun SqlCipherHistoryTransferStore.historyArchivesRequest(): List<HistoryTransferArchiveSummary> =
    archives()

/**
 * HistoryDocumentStreams.read opens the document through the supplied opener and hands the stream
 * to the encrypted import.
 */
private suspend fun SqlCipherHistoryTransferStore.importHistoryDocument(
    open: () -> InputStream,
    key: HistoryTransferKey,
): HistoryTransferImportReceipt =
    HistoryDocumentStreams.read(open) { input -> importEncrypted(input, key) }
