/*
 * Builds a live WebRTC call runtime from the base call runtime plus several watchdogs, and gives
 * it one serialized shutdown. The factory first creates a callback gate and builds the WebRTC
 * controller against it. It then builds the base assembly and acquires the trust watchdog, the
 * optional transport recovery watcher, the bridge, the deadline watchdog and the optional TURN
 * refresh watchdog, in that order. If a later step throws, the pieces already acquired are closed
 * before the failure is rethrown. The bridge is attached to the gate only once it exists. The
 * returned assembly's shutdown closes the watchdogs and the bridge, then runs runtime and platform
 * teardown, and close() blocks on that same path.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Credential-access-free assembly wrapper for one live call runtime.
 *
 * Construction does not touch Keystore/EncryptedSharedPreferences, mark a durable
 * signal delivered, create peer connections, or change WebRTC state. The wrapper owns
 * only the shared serialized bridge and every watchdog so shutdown remains one
 * idempotent operation.
 */
class LiveWebRtcCallRuntimeAssembly internal constructor(
    val runtime: AutomaticMediaKeyCallRuntime,
    val durableDelivery: DurableIncomingCallSignalDeliveryCoordinator,
    private val callbackBridge: SerializedWebRtcRuntimeBridge,
    private val liveTrustWatchdog: AutoCloseable? = null,
    private val deadlineWatchdog: CallPhaseDeadlineWatchdog? = null,
    private val turnRefreshWatchdog: AutoCloseable? = null,
    private val transportRecoveryWatcher: CallTransportRecoveryWatcher? = null,
    private val platformShutdown: suspend () -> Unit = {},
    val mediaPresentation: CallMediaPresentation? = null,
    val terminalPriority: DurableCallTerminalPriorityCoordinator? = null,
    internal val signalHandler: DurableIncomingCallSignalHandler =
        DurableIncomingCallSignalHandler {
            // With no handler supplied, every incoming signal is dropped terminally with the
            // reason CALL_SIGNAL_HANDLER_UNBOUND.
            DurableCallSignalHandlingResult.TerminalDrop("CALL_SIGNAL_HANDLER_UNBOUND")
        },
    internal val sharedTerminalPriority: (
        (DurableIncomingCallSignalDeliveryCoordinator) ->
            DurableCallTerminalPriorityCoordinator
    )? = null,
    private val conferenceMediaProvider: suspend (CallId) -> ConferenceMediaShare? = { null }
) : AutoCloseable {
    // Serializes concurrent shutdown calls, so a second caller waits and then sees
    // shutdownComplete instead of tearing down again.
    private val shutdownMutex = Mutex()
    // Set only after a shutdown finishes without an exception, so a shutdown that threw can be
    // called again and will repeat every step.
    private var shutdownComplete = false

    /** Captures conference media for [callId] through the configured provider. */
    suspend fun captureConferenceMedia(callId: CallId): ConferenceMediaShare? =
        conferenceMediaProvider(callId)

    // Test hook that suspends until the callback bridge reports it is idle.
    internal suspend fun awaitCallbacksIdleForTest() {
        callbackBridge.awaitIdle()
    }

    // The watchdogs and the bridge are closed before the runtime is touched, so they are already
    // closed when transportFailed changes the call state below.
    suspend fun shutdown() {
        shutdownMutex.withLock {
            if (shutdownComplete) return
            liveTrustWatchdog?.close()
            turnRefreshWatchdog?.close()
            transportRecoveryWatcher?.close()
            deadlineWatchdog?.close()
            callbackBridge.close()
            // Keeps only the first failure, so platformShutdown still runs when runtime teardown
            // throws, and a later exception from it is dropped.
            var firstFailure: Exception? = null
            // Runtime teardown runs to completion even if the caller is cancelled.
            withContext(NonCancellable) {
                try {
                    runtime.shutdownPreparations()
                    val current = runtime.currentState()
                    val id = current.callId
                    // A call is forced into transport failure only when it has an id and its phase
                    // is neither IDLE nor TERMINATED; a null id or an idle or finished call is
                    // left as it is.
                    if (id != null && current.phase != CallPhase.IDLE && current.phase != CallPhase.TERMINATED) {
                        runtime.transportFailed(id)
                    }
                } catch (exception: Exception) {
                    firstFailure = exception
                }
                try {
                    platformShutdown()
                } catch (exception: Exception) {
                    if (firstFailure == null) firstFailure = exception
                }
            }
            // Rethrows only after both teardown steps have run, leaving shutdownComplete false.
            firstFailure?.let { throw it }
            shutdownComplete = true
        }
    }

    // Blocks the calling thread with runBlocking until shutdown completes, and propagates any
    // exception it throws.
    override fun close() = runBlocking { shutdown() }
}

/**
 * The defaults give a 256-entry callback queue, a 100 ms deadline scan interval, no TURN refresh
 * watchdog and no transport recovery watcher.
 */
fun createLiveWebRtcCallRuntimeAssembly(
    scope: CoroutineScope,
    localAddress: MessagingDeviceAddress,
    incomingSignals: DurableIncomingCallSignalSource,
    terminalDispositions: CallTerminalDispositionStore,
    directoryLookup: CallDirectoryLookup,
    trustGate: CallSetupTrustGate,
    turnCredentialSource: TurnCredentialSource,
    webRtcControllerFactory: CallWebRtcControllerFactory,
    mediaSecurity: CallMediaSecurityRuntime,
    innerSignalingProtector: CallSignalingProtector,
    signalSender: CallSignalSender,
    nowEpochMillis: () -> Long = { System.currentTimeMillis() },
    invitationClock: CallInvitationClock = referenceCallInvitationClock(nowEpochMillis),
    callbackQueueCapacity: Int = 256,
    phaseDeadlinePolicy: CallPhaseDeadlinePolicy = CallPhaseDeadlinePolicy(),
    phaseDeadlineScanIntervalMillis: Long = 100L,
    turnRefreshWatchdogFactory: CallTurnRefreshWatchdogFactory? = null,
    transportRecoveryWatcherFactory: CallTransportRecoveryWatcherFactory? = null,
    platformShutdown: suspend () -> Unit = {},
    mediaPresentationProvider: () -> CallMediaPresentation? = { null },
    authorizationRequired: () -> Boolean = { false },
    stateObserver: CallStateObserver? = null,
    incomingAllowed: (String) -> Boolean = { true },
    callIdFactory: () -> CallId = { CallId(UUID.randomUUID().toString()) },
    selectedRemoteDevice: MessagingDeviceAddress? = null,
    callAdmissionCurrent: () -> Boolean = { true },
    // Group-call signal mux, threaded to the shared assembly.
    signalMux: ConferenceCallSignalMux? = null,
    // Resolves the active conference media share for a call.
    conferenceMediaProvider: suspend (CallId) -> ConferenceMediaShare? = { null },
): LiveWebRtcCallRuntimeAssembly {
    // The terminal disposition store must be scoped to the same local address
    // as the runtime it serves.
    require(terminalDispositions.localAddress == localAddress) {
        "Call terminal local scope mismatch"
    }
    if (terminalDispositions is PersistentCallTerminalDispositions) {
        // A persistent store must share the exact inbox handle used for
        // incoming signals, not a separately opened one.
        require(terminalDispositions.source === incomingSignals) {
            "Call terminal inbox capability mismatch"
        }
    }
    // The gate stands in for the controller's callback sinks until the
    // serialized bridge is attached below.
    val callbackGate = WebRtcCallbackGate()
    // The same gate object is passed as both of the controller's callback sinks, so attaching the
    // bridge to the gate later redirects both.
    val webRtcController = webRtcControllerFactory.create(
        callbackGate,
        callbackGate,
    )
    // The ringing limit is taken from phaseDeadlinePolicy, so the base runtime and the deadline
    // watchdog built below read the same incomingRingingMillis value.
    val base = createLiveCallRuntimeAssembly(
        localAddress = localAddress,
        incomingSignals = incomingSignals,
        terminalDispositions = terminalDispositions,
        directoryLookup = directoryLookup,
        trustGate = trustGate,
        turnCredentialSource = turnCredentialSource,
        webRtcController = webRtcController,
        mediaSecurity = mediaSecurity,
        innerSignalingProtector = innerSignalingProtector,
        signalSender = signalSender,
        nowEpochMillis = nowEpochMillis,
        invitationClock = invitationClock,
        incomingRingingMillis = phaseDeadlinePolicy.incomingRingingMillis,
        stateObserver = stateObserver,
        incomingAllowed = incomingAllowed,
        callIdFactory = callIdFactory,
        selectedRemoteDevice = selectedRemoteDevice,
        callAdmissionCurrent = callAdmissionCurrent,
        signalMux = signalMux,
    )
    // Created unconditionally, so every failure path below must close it.
    val liveTrustWatchdog = LiveCallTrustRevalidationWatchdog(
        scope = scope,
        runtime = base.runtime,
        directoryLookup = directoryLookup,
        trustGate = trustGate,
        authorizationRequired = authorizationRequired,
    )
    // Each later construction failure closes what was already acquired
    // before rethrowing.
    val transportRecoveryWatcher: CallTransportRecoveryWatcher? =
        if (transportRecoveryWatcherFactory != null) {
            try {
                transportRecoveryWatcherFactory.create(base.runtime)
            } catch (failure: Exception) {
                liveTrustWatchdog.close()
                throw failure
            }
        } else {
            null
        }
    // The bridge target forwards events to the runtime and to the recovery watcher, which may be
    // null.
    val bridge = SerializedWebRtcRuntimeBridge(
        scope = scope,
        target = LiveCallWebRtcRuntimeEventTarget(
            runtime = base.runtime,
            transportRecoveryWatcher = transportRecoveryWatcher,
        ),
        capacity = callbackQueueCapacity,
    )
    // Attaching the bridge completes the callback path that the controller was created with.
    try {
        callbackGate.attach(
            localIceSink = bridge,
            transportEventSink = bridge,
        )
    } catch (failure: Exception) {
        // On an attach failure everything acquired so far is closed, the bridge included, before
        // the failure is rethrown.
        transportRecoveryWatcher?.close()
        liveTrustWatchdog.close()
        bridge.close()
        throw failure
    }
    // The watchdog reads the runtime's deadline snapshot on each scan and passes the call id,
    // phase and generation unchanged to timedOut.
    val deadlineWatchdog = try {
        CallPhaseDeadlineWatchdog(
            scope = scope,
            currentSnapshot = { base.runtime.deadlineSnapshot() },
            timedOut = { callId, phase, callGeneration ->
                base.runtime.timedOut(callId, phase, callGeneration)
            },
            policy = phaseDeadlinePolicy,
            scanIntervalMillis = phaseDeadlineScanIntervalMillis,
        )
    } catch (failure: Exception) {
        transportRecoveryWatcher?.close()
        liveTrustWatchdog.close()
        bridge.close()
        throw failure
    }
    val turnRefreshWatchdog: AutoCloseable? =
        if (turnRefreshWatchdogFactory != null) {
            // Only a factory is supplied here, so the watchdog's construction is left to the
            // caller's implementation.
            try {
                turnRefreshWatchdogFactory.create(base.runtime)
            } catch (failure: Exception) {
                // This is the last step that can fail, so it closes the most resources: the
                // deadline watchdog first, then the rest in the same order as the earlier failure
                // paths.
                deadlineWatchdog.close()
                transportRecoveryWatcher?.close()
                liveTrustWatchdog.close()
                bridge.close()
                throw failure
            }
        } else {
            null
        }
    // The provider is called once, after every watchdog exists; a null result leaves
    // mediaPresentation null.
    val mediaPresentation = mediaPresentationProvider()
    // Terminal priority, the signal handler and the shared terminal priority factory are passed
    // through unchanged from the base assembly.
    return LiveWebRtcCallRuntimeAssembly(
        runtime = base.runtime,
        durableDelivery = base.durableDelivery,
        callbackBridge = bridge,
        liveTrustWatchdog = liveTrustWatchdog,
        deadlineWatchdog = deadlineWatchdog,
        turnRefreshWatchdog = turnRefreshWatchdog,
        transportRecoveryWatcher = transportRecoveryWatcher,
        platformShutdown = platformShutdown,
        mediaPresentation = mediaPresentation,
        terminalPriority = base.terminalPriority,
        signalHandler = base.signalHandler,
        sharedTerminalPriority = base.sharedTerminalPriority,
        conferenceMediaProvider = conferenceMediaProvider,
    )
}
