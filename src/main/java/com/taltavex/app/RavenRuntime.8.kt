package com.taltavex.app

import android.os.Build
import com.taltavex.core.calls.CallPhase
import com.taltavex.core.messaging.HistoryTransferArchive
import com.taltavex.core.messaging.HistoryTransferArchiveSummary
import com.taltavex.core.messaging.HistoryTransferException
import com.taltavex.core.messaging.HistoryTransferExport
import com.taltavex.core.messaging.HistoryTransferImportReceipt
import com.taltavex.core.messaging.HistoryTransferKey
import com.taltavex.core.messaging.HistoryTransferMediaSource
import com.taltavex.core.messaging.HistoryTransferMissingMediaPolicy
import com.taltavex.core.messaging.SecureAttachmentService
import com.taltavex.core.messaging.SqlCipherHistoryTransferStore
import com.taltavex.core.network.AndroidDeviceClientMetadata
import com.taltavex.core.network.BackendSessionConfiguration
import com.taltavex.core.network.DeviceLinkSourceApi
import com.taltavex.core.network.DeviceLinkTargetApi
import com.taltavex.core.network.DeviceLinkTargetCoordinator
import com.taltavex.core.network.DeviceLinkTargetResult
import com.taltavex.core.network.NetworkResult
import com.taltavex.core.network.RavenAccountDirectoryApi
import com.taltavex.core.network.RavenDirectoryPerson
import com.taltavex.core.network.RavenNearbyApi
import com.taltavex.core.network.RavenNearbyDiscovery
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RavenRuntime internal constructor(
    session: BackendSessionConfiguration?,
    val callRuntimeOwner: RavenCallRuntimeOwner?,
    private val closeTransport: () -> Unit,
    private val deviceLinkStatusApi: DeviceLinkSourceApi? = null,
    private val deviceLinkApi: DeviceLinkSourceApi? = null,
    private val deviceLinkTargetApi: DeviceLinkTargetApi? = null,
    private val cipherSeed: org.signal.libsignal.protocol.InMemorySignalProtocolStore? = null,
    private val attachmentTransport: SecureAttachmentTransport? = null,
    private val accountDirectoryApi: RavenAccountDirectoryApi? = null,
    private val nearbyApi: RavenNearbyApi? = null,
) : Closeable {
    private val capturedSession = session
    private val closed = AtomicBoolean(false)
    /**
     * Every database close is paired with dropping the key provider, coordinator and signal
     * establisher built on it. That way no field keeps a handle to a closed database. The
     * device-link databases close before the app database.
     */
    private val operations = RuntimeOperationGate(closed, closeTransport, closeLocalCiphertext = {
        deviceLinkDatabase?.close()
        deviceLinkDatabase = null
        deviceLinkLocalKeyProvider = null
        deviceLinkCoordinator = null
        signalInitiator = null
        deviceLinkTargetDatabase?.close()
        deviceLinkTargetDatabase = null
        deviceLinkTargetLocalKeyProvider = null
        deviceLinkTargetCoordinator = null
        signalResponder = null
        appDatabase?.close()
        appDatabase = null
        appLocalKeyProvider = null
        signalCipher = null
        signalResumption = null
    })
    private var appLocalKeyProvider: RootedHardwareLocalKeyProvider? = null
    private var appDatabase: SqlCipherRuntimeDatabase? = null
    private var signalIdentity: RuntimeSignalIdentityProfile? = null
    private var signalResumption: RuntimeSignalResumption? = null
    private var signalCipher: RuntimeSignalCipher? = null
    private var messenger: RavenRuntimeMessenger? = null
    private var previewLocalKeyProvider: RootedHardwareLocalKeyProvider? = null
    private var previewDatabase: SqlCipherRuntimeDatabase? = null
    private val badgeStateLock = Any()
    /**
     * The attachment service exists only when both a transport and a session were given. Its local
     * keys are scoped to the session's account. A malformed account id makes UUID.fromString
     * throw, which fails construction.
     */
    val attachments: SecureAttachmentService? =
        if (attachmentTransport != null && session != null) {
            SecureAttachmentService(
                localKeyProvider = RuntimeAccountScopedLocalKeyProvider(
                    provider = RandomLocalKeyProvider(),
                    accountId = UUID.fromString(session.session.accountId),
                ),
                deviceId = session.session.deviceId,
                transport = attachmentTransport,
            )
        } else {
            null
        }
    private var deviceLinkLocalKeyProvider: RootedHardwareLocalKeyProvider? = null
    private var deviceLinkDatabase: SqlCipherRuntimeDatabase? = null
    private var deviceLinkCoordinator: DeviceLinkCoordinator? = null
    private var signalInitiator: InitiatorDeviceLinkSignalEstablisher? = null
    private var deviceLinkTargetLocalKeyProvider: RootedHardwareLocalKeyProvider? = null
    private var deviceLinkTargetDatabase: SqlCipherRuntimeDatabase? = null
    private var deviceLinkTargetCoordinator: DeviceLinkTargetCoordinator? = null
    private var signalResponder: ResponderDeviceLinkSignalEstablisher? = null

    /**
     * Only the session, call owner and transport close are passed. Every optional API stays null,
     * so attachments is null and directory or nearby calls report NOT_CONFIGURED.
     */
    constructor(client: RavenRelayRuntimeClient, callRuntimeOwner: RavenCallRuntimeOwner) : this(
        session = client.capturedSession(),
        callRuntimeOwner = callRuntimeOwner,
        closeTransport = client::close,
    )

    internal suspend fun completeTargetDeviceLink(): DeviceLinkTargetResult =
        withDeviceLink { getTargetDeviceLink().complete() }

    internal suspend fun resumeTargetDeviceLink(): DeviceLinkTargetResult =
        withDeviceLink { getTargetDeviceLink().resume() }

    internal suspend fun beginTargetDeviceLink(payload: String): DeviceLinkTargetResult {
        return withDeviceLink {
            // A target device link may only start on a runtime with no installed profile.
            check(capturedSession == null) { "A profile is already installed" }
            getTargetDeviceLink().scan(
                payload = payload,
                metadata = AndroidDeviceClientMetadata(
                    "0.1.0-shell-debug",
                    555L,
                    Build.VERSION.SDK_INT,
                    Build.MANUFACTURER,
                    Build.MODEL,
                ),
            )
        }
    }

    private suspend fun <T> withHistoryStore(
        block: suspend (SqlCipherHistoryTransferStore) -> T,
    ): T = operations.run {
        // Openness is checked again after entering the gate, since close may have won the race.
        operations.requireOpen()
        // History transfer needs an installed profile. Without one every history call fails with
        // this code.
        val session = capturedSession ?: throw HistoryTransferException("TRANSFER_PROFILE_MISMATCH")
        withContext(Dispatchers.IO) { block(historyStore(session)) }
    }

    internal suspend fun exportHistory(
        key: HistoryTransferKey,
        allowMissingMedia: Boolean,
    ): HistoryTransferExport = withHistoryStore { store ->
        if (callRuntimeOwner?.currentState()?.phase?.let { it != CallPhase.IDLE && it != CallPhase.TERMINATED } == true) {
            throw HistoryTransferException("TRANSFER_CALL_IN_PROGRESS")
        }
        store.exportEncrypted(
            archiveKey = key,
            attachments = attachments ?: HistoryTransferMediaSource { null },
            missingMediaPolicy = if (allowMissingMedia) {
                HistoryTransferMissingMediaPolicy.ALLOW_MISSING_MEDIA
            } else {
                HistoryTransferMissingMediaPolicy.REQUIRE_CACHED_MEDIA
            },
        )
    }

    internal suspend fun importHistoryDocument(
        open: () -> InputStream,
        key: HistoryTransferKey,
    ): HistoryTransferImportReceipt = withHistoryStore { store ->
        open().use { raw -> store.importEncrypted(raw, key) }
    }

    internal suspend fun saveHistoryDocument(
        open: () -> OutputStream,
        encrypted: ByteArray,
    ) {
        withHistoryStore { store -> saveArchive(open, encrypted, store) }
    }

    internal suspend fun historyArchives(): List<HistoryTransferArchiveSummary> =
        withHistoryStore { store -> store.listArchives() }

    internal suspend fun exportHistoryArchive(
        id: String,
        key: HistoryTransferKey,
    ): HistoryTransferExport =
        withHistoryStore { store ->
            store.exportArchive(id, key)
        }

    internal suspend fun readHistoryArchive(
        id: String,
    ): HistoryTransferArchive =
        withHistoryStore { store ->
            checkNotNull(store.readArchive(id)) { "TRANSFER_RESTORE_FAILED" }
        }

    suspend fun registerAccount(
        username: String,
        displayName: String,
    ): String = withContext(Dispatchers.IO) {
        // This switches to IO before entering the gate, the reverse of withHistoryStore.
        operations.run { createAccount(username, displayName) }
    }

    suspend fun searchPeople(query: String): NetworkResult<List<RavenDirectoryPerson>> {
        // A closed runtime returns a failure result here instead of throwing. This check runs
        // outside the operation gate.
        if (closed.get()) return NetworkResult.Failure("RUNTIME_CLOSED")
        val api = accountDirectoryApi ?: return NetworkResult.Failure("ACCOUNT_SEARCH_NOT_CONFIGURED")
        return runtimeDirectoryRequest("INVALID_SEARCH_QUERY", "ACCOUNT_SEARCH_FAILED") {
            api.searchAccounts(query)
        }
    }

    suspend fun discoverNearby(
        latitude: Double,
        longitude: Double,
        sessionId: String,
    ): NetworkResult<RavenNearbyDiscovery> {
        if (closed.get()) return NetworkResult.Failure("RUNTIME_CLOSED")
        val api = nearbyApi ?: return NetworkResult.Failure("NEARBY_NOT_CONFIGURED")
        return runtimeDirectoryRequest("INVALID_NEARBY_REQUEST", "NEARBY_DISCOVERY_FAILED") {
            api.discover(latitude, longitude, sessionId)
        }
    }

}
