package com.taltavex.app

import android.content.Context
import com.taltavex.core.calls.CallCoordinatorEventResult
import com.taltavex.core.calls.CallHistoryJournal
import com.taltavex.core.calls.CallId
import com.taltavex.core.calls.CallRejectReason
import com.taltavex.core.calls.ConferenceControlService
import com.taltavex.core.calls.IncomingCallLocalControlResult
import com.taltavex.core.database.AndroidDatabaseKeyProtector
import com.taltavex.core.database.DatabaseKeyManager
import com.taltavex.core.database.NoBackupWrappedDatabaseKeyStorage
import com.taltavex.core.database.RavenEncryptedDatabase
import com.taltavex.core.database.SqlCipherDatabaseFactory
import com.taltavex.core.messaging.ChatMessageReceiptService
import com.taltavex.core.messaging.DurableOutgoingTextSender
import com.taltavex.core.messaging.EphemeralMediaAccess
import com.taltavex.core.messaging.EphemeralMessageAccess
import com.taltavex.core.messaging.LocalChatRepository
import com.taltavex.core.messaging.LocalPrivacyControls
import com.taltavex.core.messaging.MediaDraftCacheCleaner
import com.taltavex.core.messaging.PeerVerificationService
import com.taltavex.core.messaging.SecureAttachmentService
import com.taltavex.core.messaging.SecureInboundMessageCoordinator
import com.taltavex.core.network.AccountDevicesApi
import com.taltavex.core.network.BackendAuthorizationLease
import com.taltavex.core.network.BackendAuthorizationProbe
import com.taltavex.core.network.BackendAuthorizationSession
import com.taltavex.core.network.BackendSessionConfiguration
import com.taltavex.core.network.DeviceEnrollmentActions
import com.taltavex.core.network.PushEndpointApi
import com.taltavex.core.network.RavenAccountDirectoryApi
import com.taltavex.core.network.RavenNearbyApi
import com.taltavex.core.network.SqlCipherBackendAuthorizationStore
import com.taltavex.core.network.SqlCipherBackendSessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

class RavenRuntime private constructor(
    private val chatRepository: LocalChatRepository,
    private val textSender: DurableOutgoingTextSender,
    private val attachmentService: SecureAttachmentService,
    private val ephemeralMedia: EphemeralMediaAccess,
    private val ephemeralMessages: EphemeralMessageAccess,
    internal val contentMaintenance: RuntimeContentMaintenance?,
    private val accountDevicesApi: AccountDevicesApi,
    private val enrollmentActions: DeviceEnrollmentActions,
    private val pushEndpointApi: PushEndpointApi,
    private val transportAction: Function2<*, *, *>,
    private val transportCallback: Function1<*, *>,
    private val transportState: MessagingTransportState,
    private val accountDirectoryApi: RavenAccountDirectoryApi,
    private val nearbyApi: RavenNearbyApi,
    private val inboundCoordinator: SecureInboundMessageCoordinator,
    internal val callRuntimeOwner: RavenCallRuntimeOwner?,
    private val peerVerification: PeerVerificationService,
    private val messagingMutex: Mutex,
    internal val operations: RuntimeOperationGate,
    private val sessionMutex: Mutex,
    private val sessionStore: SqlCipherBackendSessionStore,
    private val database: RavenEncryptedDatabase,
    private val draftProfileKey: RuntimeDraftProfileKey,
    private val draftLoad: Function1<*, *>,
    private val draftStore: Function1<*, *>,
    internal val mediaDraftOwner: RuntimeMediaDraftOwner,
    private val mediaDraftCacheCleaner: MediaDraftCacheCleaner,
    private val mediaOperations: RuntimeMediaOperationRunner,
    private val sessionConfiguration: BackendSessionConfiguration,
    private val authorizationStore: SqlCipherBackendAuthorizationStore,
    private val authorizationLease: BackendAuthorizationLease,
    private val authorizationProbe: BackendAuthorizationProbe,
    private val authorizationSession: BackendAuthorizationSession,
    private val receiptService: ChatMessageReceiptService,
    private val contactPresence: RuntimeContactPresence,
    private val callHistory: CallHistoryJournal,
    private val privacyControls: LocalPrivacyControls,
    private val conferenceControl: ConferenceControlService,
    private val chatFeatures: RuntimeChatFeatures,
) : Closeable {
    internal val closed = AtomicBoolean(false)
    private val closeCompletion = RuntimeCloseCompletion()
    private val draftOwner = RuntimeDraftOwner()
    // Readiness is read through this lambda, so media maintenance sees mediaDraftOwner's state at
    // the time it asks, not at construction.
    internal val mediaMaintenance = RuntimeMediaMaintenance {
        mediaDraftOwner.isReadyForCleanup()
    }

    // Each call action checks the closed flag again once admitted, since the runtime may close meanwhile.
    suspend fun rejectIncomingCall(
        callId: CallId,
        reason: CallRejectReason,
    ): IncomingCallLocalControlResult? =
        if (closed.get()) {
            // Returning early here avoids entering the gate at all once closing has begun.
            null
        } else {
            operations.runIfOpen {
                if (closed.get()) {
                    null
                } else {
                    // Null also results when this runtime has no call runtime owner.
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

    // Order matters: admission stops first so no new operation starts while parts are torn down.
    // Maintenance, media preparation and drafts stop before the UI media owner is retired. The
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
            operations.closeAfterLocalShutdown(
                { callRuntimeOwner?.close() },
                { database.close() },
            )
        }
    }

    // Blocks the caller until the suspending shutdown has finished.
    override fun close() {
        runBlocking { closeSafely() }
    }

    companion object {
        /**
         * No captured authorization exists on a first creation, so retry starts as null.
         */
        suspend fun create(context: Context): RavenRuntime = createOwned(context, null)

        private suspend fun createOwned(
            context: Context,
            retry: AuthorizationRetryCapture?,
        ): RavenRuntime =
            constructOwnedResourceOn(
                Dispatchers.IO,
                { runtime: RavenRuntime -> runtime.closeSafely() },
                { constructRuntime(context, retry) },
            )

        suspend fun installBackendSession(
            context: Context,
            endpointUrl: String,
            accountId: String,
            deviceId: Int,
            bearerToken: ByteArray,
        ) {
            // Opens a short-lived database just for this write, independent of any running
            // runtime.
            withContext(Dispatchers.IO) {
                val database = openDatabase(context)
                try {
                    SqlCipherBackendSessionStore(database).install(endpointUrl, accountId, deviceId, bearerToken)
                } finally {
                    // Closed in finally, so the database is released even when install throws.
                    database.close()
                }
            }
        }

        suspend fun clearBackendSession(context: Context) {
            withContext(Dispatchers.IO) {
                val database = openDatabase(context)
                try {
                    SqlCipherBackendSessionStore(database).clear()
                } finally {
                    // Closed in finally, so the database is released even when clearing throws.
                    database.close()
                }
            }
        }

        /**
         * Does not switch dispatcher itself; every caller in this file invokes it under
         * Dispatchers.IO. Each call builds a new key manager and returns a new open database that
         * the caller must close.
         */
        internal suspend fun openDatabase(context: Context): RavenEncryptedDatabase {
            val keyManager = DatabaseKeyManager(
                AndroidDatabaseKeyProtector(context),
                NoBackupWrappedDatabaseKeyStorage(context),
            )
            return SqlCipherDatabaseFactory(context, keyManager).open()
        }

        /**
         * Carries the session configuration and lease into createOwned. A first creation passes
         * null instead.
         */
        private class AuthorizationRetryCapture(
            val session: BackendSessionConfiguration,
            val lease: BackendAuthorizationLease,
        )
    }
}
