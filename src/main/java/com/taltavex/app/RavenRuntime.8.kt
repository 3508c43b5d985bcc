/*
 * Gathers a signed-in session's optional backend APIs, encrypted local stores and attachment
 * service under one closable runtime. A shared closed flag, the transport closer and a
 * local-ciphertext cleanup lambda are handed to a RuntimeOperationGate. The nullable database,
 * key-provider, coordinator and signal fields all start null. Attachments are built during
 * construction, and only when both a session and an attachment transport are supplied.
 */
package com.taltavex.app

import com.taltavex.core.messaging.SecureAttachmentService
import com.taltavex.core.network.BackendSessionConfiguration
import com.taltavex.core.network.DeviceLinkSourceApi
import com.taltavex.core.network.DeviceLinkTargetApi
import com.taltavex.core.network.DeviceLinkTargetCoordinator
import com.taltavex.core.network.RavenAccountDirectoryApi
import com.taltavex.core.network.RavenNearbyApi
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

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
    /**
     * The session is also read directly as a constructor parameter by the attachments initializer
     * below.
     */
    private val capturedSession = session
    /**
     * Starts false and is the same flag object the operation gate receives, so both read one
     * state.
     */
    private val closed = AtomicBoolean(false)
    /**
     * For each of the device-link, device-link target and app groups, the cleanup closes that
     * group's database before nulling its key provider, coordinator and signal helpers.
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
    /**
     * The app key provider, database, cipher and resumption fields are reset to null by the gate's
     * cleanup.
     */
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
     * If either attachmentTransport or session is null, this stays null. Otherwise UUID.fromString
     * parses the session's accountId, which throws IllegalArgumentException if it is not a valid
     * UUID string.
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
    /**
     * These device-link source and target fields are reset to null, and their databases closed, by
     * the gate's cleanup.
     */
    private var deviceLinkLocalKeyProvider: RootedHardwareLocalKeyProvider? = null
    private var deviceLinkDatabase: SqlCipherRuntimeDatabase? = null
    private var deviceLinkCoordinator: DeviceLinkCoordinator? = null
    private var signalInitiator: InitiatorDeviceLinkSignalEstablisher? = null
    private var deviceLinkTargetLocalKeyProvider: RootedHardwareLocalKeyProvider? = null
    private var deviceLinkTargetDatabase: SqlCipherRuntimeDatabase? = null
    private var deviceLinkTargetCoordinator: DeviceLinkTargetCoordinator? = null
    private var signalResponder: ResponderDeviceLinkSignalEstablisher? = null

    /**
     * Takes the session and transport closer from the relay client, so every other API, the cipher
     * seed and the attachment transport default to null, leaving attachments null.
     */
    constructor(client: RavenRelayRuntimeClient, callRuntimeOwner: RavenCallRuntimeOwner) : this(
        session = client.capturedSession(),
        callRuntimeOwner = callRuntimeOwner,
        closeTransport = client::close,
    )
}
