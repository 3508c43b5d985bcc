package com.taltavex.app

import android.content.Context
import com.taltavex.core.calls.CallCoordinatorEventResult
import com.taltavex.core.calls.CallId
import com.taltavex.core.calls.CallStateObserver
import com.taltavex.core.calls.ConferenceCallSignalMux
import com.taltavex.core.calls.ConferenceControlService
import com.taltavex.core.calls.IncomingCallSignalCoordinator
import com.taltavex.core.calls.LiveWebRtcCallRuntimeAssembly
import com.taltavex.core.calls.OwnedCallAcknowledgementWorker
import com.taltavex.core.calls.OwnedCallIngressPump
import com.taltavex.core.database.RavenEncryptedDatabase
import com.taltavex.core.messaging.LocalChatRepository
import com.taltavex.core.messaging.LocalPrivacyControls
import com.taltavex.core.network.AuthenticatedBackendTransport
import com.taltavex.core.network.AuthenticatedCallSignalingApi
import com.taltavex.core.network.DefaultE2eeDeviceDirectoryRepository
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.ProtocolStateBackend
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// The members used here but declared elsewhere in this class are:
//   private fun requireActive()
//   private suspend fun closePlatform()
class RavenCallRuntimeOwner {
    @Volatile
    private var platform: RavenCallPlatformSession? = null
    private var platformIsCurrent: (suspend () -> Boolean)? = null
    private val context: Context
    private val scope: CoroutineScope
    internal val assembly: LiveWebRtcCallRuntimeAssembly
    private val operations: RuntimeOperationGate
    private val localAddress: MessagingDeviceAddress
    private val signalMux: ConferenceCallSignalMux
    private val conferenceService: ConferenceControlService?
    private val platformMutex: Mutex
    private val ownerJob: Job
    private val ownerContext: CallOwnedWorkContext
    internal val conference: RavenConferenceOwner?
    private val ingressPump: OwnedCallIngressPump
    private val acknowledgements: OwnedCallAcknowledgementWorker
    private val activation: CallRuntimeActivation

    suspend fun hangup(callId: CallId): CallCoordinatorEventResult {
        // Each call is checked against requireActive before it is passed to the runtime.
        requireActive()
        return assembly.runtime.hangup(callId)
    }

    suspend fun reset(): CallCoordinatorEventResult {
        requireActive()
        return assembly.runtime.reset()
    }

    suspend fun resetTerminated(expectedCallId: CallId): CallCoordinatorEventResult {
        requireActive()
        return assembly.runtime.resetTerminated(expectedCallId)
    }

    suspend fun shutdown() {
        val caller = coroutineContext[Job]
        // A caller inside ownerJob's own tree would reach ownerJob.join() below and wait on
        // itself, so shutdown refuses such callers up front.
        check(caller == null || !containsJob(ownerJob, caller)) { "CALL_OWNER_CANNOT_JOIN_OWN_WORKER" }
        shutdownCallOwnedWork(
            ownerContext,
            { activation.stop() },
            {
                // A conference failure is held back so the signal mux and the assembly are still
                // shut down. It is only rethrown after the platform is cleared, and an assembly or
                // platform failure escapes first and replaces it.
                var conferenceFailure: Throwable? = null
                try {
                    conference?.shutdown()
                } catch (failure: Throwable) {
                    conferenceFailure = failure
                }
                signalMux.close()
                // Closing and clearing the platform happen under platformMutex, so they do not
                // interleave with other holders of this lock.
                platformMutex.withLock {
                    try {
                        // The assembly gets two attempts before its last failure is surfaced.
                        var shutdownFailure: Exception? = null
                        // A successful second try clears the first failure, so only two failures
                        // in a row reach the caller.
                        for (attempt in 0 until 2) {
                            try {
                                assembly.shutdown()
                                shutdownFailure = null
                                break
                            } catch (failure: Exception) {
                                shutdownFailure = failure
                            }
                        }
                        if (shutdownFailure != null) {
                            throw shutdownFailure
                        }
                    } catch (failure: Throwable) {
                        try {
                            closePlatform()
                        } finally {
                            // The fields are cleared whether or not closePlatform completes, so
                            // the session is never reused after shutdown.
                            platform = null
                            platformIsCurrent = null
                        }
                        throw failure
                    }
                    try {
                        closePlatform()
                    } finally {
                        platform = null
                        platformIsCurrent = null
                    }
                }
                if (conferenceFailure != null) {
                    throw conferenceFailure
                }
            },
            {
                // Cancelling the scope comes first so the workers stop before they are joined.
                // Waiting on ownerJob last means all owned children have finished when shutdown
                // returns.
                scope.cancel()
                acknowledgements.cancelAndJoin()
                ingressPump.cancelAndJoin()
                ownerJob.join()
            }
        )
    }

    /**
     * Walks the whole job tree depth-first and is true when candidate is parent itself or any
     * descendant of it.
     */
    private fun containsJob(parent: Job, candidate: Job): Boolean {
        if (parent === candidate) {
            return true
        }
        return parent.children.any { containsJob(it, candidate) }
    }

    companion object {
        suspend fun create(
            context: Context,
            protocolMutex: Mutex,
            database: RavenEncryptedDatabase,
            protocolBackend: ProtocolStateBackend,
            repository: LocalChatRepository,
            directoryRepository: DefaultE2eeDeviceDirectoryRepository,
            backendTransport: AuthenticatedBackendTransport,
            incomingCallApi: AuthenticatedCallSignalingApi,
            incomingCallCoordinator: IncomingCallSignalCoordinator,
            localAddress: MessagingDeviceAddress,
            operations: RuntimeOperationGate,
            callHistory: CallStateObserver? = null,
            privacyControls: LocalPrivacyControls? = null,
            conferenceService: ConferenceControlService? = null
        ): RavenCallRuntimeOwner = constructOwnedResourceOn(
            Dispatchers.IO,
            { owner: RavenCallRuntimeOwner -> owner.shutdown() },
            { ownerScope: CoroutineScope ->
                val liveAssembly = createLiveWebRtcCallRuntimeAssembly(
                    context = context,
                    protocolMutex = protocolMutex,
                    protocolDatabase = database,
                    protocolBackend = protocolBackend,
                    localChatRepository = repository,
                    e2eeDeviceDirectoryRepository = directoryRepository,
                    backendTransport = backendTransport,
                    localDeviceAddress = localAddress,
                    runtimeOperationGate = operations,
                    backendSendApi = incomingCallApi,
                    callHistoryStore = callHistory
                )
                RavenCallRuntimeOwner(
                    context = context,
                    scope = ownerScope,
                    incomingCallCoordinator = incomingCallCoordinator,
                    assembly = liveAssembly,
                    operations = operations,
                    backendSession = backendTransport.session,
                    callPrivacyGate = privacyControls?.let { RavenLocalCallPrivacyGate(it, ownerScope) },
                    localAddress = localAddress,
                    conferenceService = conferenceService
                )
            }
        )
    }
}
