/*
 * Builds the call runtime owner from the messaging, protocol and network services. It creates one
 * call coroutine scope, puts the peer trust authorizer and the call signaling protector behind the
 * caller's protocol mutex, and sets up a conference signal mux backed by persistent route storage.
 * The scope, the mux and the live WebRTC assembly are each passed to resources.own together with
 * the action that releases them. Two atomic flags, blocked and admission, are shared by reference
 * between the assembly's admission lambdas and the owner, so the owner can change call admission
 * later without rebuilding the assembly.
 */
package com.taltavex.app

import android.content.Context
import com.taltavex.core.calls.AuthenticatedCallSignalSender
import com.taltavex.core.calls.AuthenticatedTurnCredentialSource
import com.taltavex.core.calls.CallSetupTrustGate
import com.taltavex.core.calls.CallStateObserver
import com.taltavex.core.calls.ConferenceCallSignalMux
import com.taltavex.core.calls.ConferenceControlService
import com.taltavex.core.calls.IncomingCallSignalCoordinator
import com.taltavex.core.calls.PersistentLibSignalCallSignalingProtector
import com.taltavex.core.calls.PersistentConferenceCallRouteStore
import com.taltavex.core.calls.createAndroidM150LiveWebRtcCallRuntimeAssembly
import com.taltavex.core.database.RavenEncryptedDatabase
import com.taltavex.core.messaging.LocalChatRepository
import com.taltavex.core.messaging.LocalPrivacyControls
import com.taltavex.core.messaging.createPeerDeviceSetTrustAuthorizer
import com.taltavex.core.network.AuthenticatedBackendTransport
import com.taltavex.core.network.AuthenticatedCallSignalingApi
import com.taltavex.core.network.DefaultE2eeDeviceDirectoryRepository
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.ProtocolStateBackend
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.sync.Mutex

internal suspend fun createRavenCallRuntimeOwner(
    resources: RuntimeConstructionResources,
    database: RavenEncryptedDatabase,
    protocolBackend: ProtocolStateBackend,
    repository: LocalChatRepository,
    localAddress: MessagingDeviceAddress,
    privacyControls: LocalPrivacyControls?,
    incomingCallCoordinator: IncomingCallSignalCoordinator,
    backendTransport: AuthenticatedBackendTransport,
    incomingCallApi: AuthenticatedCallSignalingApi,
    context: Context,
    callHistory: CallStateObserver?,
    operations: RuntimeOperationGate,
    conferenceService: ConferenceControlService?,
    protocolMutex: Mutex,
    directoryRepository: DefaultE2eeDeviceDirectoryRepository
): RavenCallRuntimeOwner {
    // SupervisorJob keeps one failed call coroutine from cancelling its siblings. The release
    // action cancels the scope, which stops all work launched in it, including the work of the
    // assembly that shares this scope.
    val callScope = resources.own(
        CoroutineScope(SupervisorJob() + Dispatchers.Default + CallOwnedWorkContext())
    ) {
        it.cancel()
    }
    val addressTrust = createPeerDeviceSetTrustAuthorizer(
        database = database,
        protocolBackend = protocolBackend,
        repository = repository,
        localAddress = localAddress
    )
    // The trust authorizer and the signaling protector both get the same protocolMutex, so their
    // protocol state work goes through the one lock the caller supplies.
    val trust = SerializedPeerDeviceSetTrustAuthorizer(protocolMutex, addressTrust)
    val persistentProtector = PersistentLibSignalCallSignalingProtector(protocolBackend, localAddress)
    val sessions = SerializedCallSignalingProtector(protocolMutex, persistentProtector)
    // When privacyControls is null there is no gate, and the admission checks below then skip the
    // privacy test.
    val privacyGate = privacyControls?.let(::CallPrivacyGate)
    // Ordinary calls start unblocked and admission starts open. Both flags are read on every check
    // rather than copied, so a flip by the owner takes effect on the next incoming call.
    val blocked = AtomicBoolean(false)
    val admission = AtomicBoolean(true)
    val routes = resources.own(
        ConferenceCallSignalMux(
            localAddress = localAddress,
            store = PersistentConferenceCallRouteStore(protocolBackend, localAddress)
        )
    ) {
        it.close()
    }
    // These terminal dispositions are computed once and used by both the first assembly and the
    // factory's later assemblies.
    val terminalDispositions = incomingCallCoordinator.terminalDispositions(localAddress)
    val directoryLookup = AssemblyDirectoryLookup(directoryRepository)
    val trustGate = CallSetupTrustGate(trust)
    val turnSource = AuthenticatedTurnCredentialSource(backendTransport)
    val sender = AuthenticatedCallSignalSender(incomingCallApi)
    // Null privacy controls let any peer communicate. Otherwise the controls decide for each peer
    // id.
    val mayCommunicate: (String) -> Boolean = { peerId ->
        privacyControls == null || privacyControls.mayCommunicateWith(peerId)
    }
    // The owner keeps the application context, while the assembly is built with the context that
    // was passed in.
    return RavenCallRuntimeOwner(
        context = context.applicationContext,
        scope = callScope,
        incoming = incomingCallCoordinator,
        assembly = resources.own(
            createAndroidM150LiveWebRtcCallRuntimeAssembly(
                context = context,
                scope = callScope,
                localAddress = localAddress,
                incomingSignals = incomingCallCoordinator,
                terminalDispositions = terminalDispositions,
                directoryLookup = AssemblyDirectoryLookup(directoryRepository),
                trustGate = CallSetupTrustGate(trust),
                turnCredentialSource = AuthenticatedTurnCredentialSource(backendTransport),
                innerSignalingProtector = sessions,
                signalSender = AuthenticatedCallSignalSender(incomingCallApi),
                authorizationRequired = { backendTransport.authorization.isAuthRequired },
                stateObserver = callHistory,
                incomingAllowed = { peerId ->
                    admission.get() && !blocked.get() &&
                        (privacyGate == null || privacyGate.allowsIncoming(peerId))
                },
                callAdmissionCurrent = admission::get,
                signalMux = routes
            )
        ) {
            // Shutting down the assembly is the release action for the live call runtime that
            // resources holds.
            it.shutdown()
        },
        operations = operations,
        authorization = backendTransport.authorization,
        privacyGate = privacyGate,
        localAddress = localAddress,
        signalMux = routes,
        terminalDispositions = terminalDispositions,
        conferenceService = conferenceService,
        ordinaryCallsBlocked = blocked,
        ownerAdmission = admission,
        mayCommunicateWith = mayCommunicate,
        // Builds a further call assembly from the same call dependencies.
        { assemblyScope, linkAdmission, sharedMedia, mode ->
            createAssembly(
                assemblyScope,
                linkAdmission,
                sharedMedia,
                mode,
                localAddress,
                context,
                incomingCallCoordinator,
                terminalDispositions,
                directoryLookup,
                trustGate,
                turnSource,
                sessions,
                sender,
                callHistory,
                admission,
                backendTransport,
                conferenceService,
                mayCommunicate,
            )
        }
    )
}
