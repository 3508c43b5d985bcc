package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

import java.util.UUID

import kotlinx.coroutines.CoroutineScope

/**
 * Builds the base call runtime around a WebRTC controller, then adds its watchdogs and callback
 * bridge. Throws IllegalArgumentException if the terminal disposition store does not match the
 * local address or inbox. A null optional factory leaves that component out of the assembly.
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
    // The controller must exist before the base runtime, and the bridge needs that runtime, so
    // both callback sinks point at the gate to break the cycle.
    val webRtcController = webRtcControllerFactory.create(
        callbackGate,
        callbackGate,
    )
    // The ringing timeout comes from the same policy the deadline watchdog uses, so both agree on
    // incoming ringing.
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
        ringingTimeoutMs = phaseDeadlinePolicy.incomingRingingMillis,
        stateObserver = stateObserver,
        incomingAllowed = incomingAllowed,
        callIdFactory = callIdFactory,
        selectedRemoteDevice = selectedRemoteDevice,
        callAdmissionCurrent = callAdmissionCurrent,
        signalMux = signalMux,
    )
    val liveTrustWatchdog = LiveCallTrustRevalidationWatchdog(
        scope = scope,
        runtime = base.runtime,
        directoryLookup = directoryLookup,
        setupTrustGate = trustGate,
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
    // Callbacks reach the runtime through this bridge, which takes its scope and a queue capacity
    // of callbackQueueCapacity, 256 by default.
    val bridge = SerializedWebRtcRuntimeBridge(
        scope = scope,
        target = LiveCallWebRtcRuntimeEventTarget(
            runtime = base.runtime,
            activity = transportRecoveryWatcher,
        ),
        capacity = callbackQueueCapacity,
    )
    try {
        callbackGate.attach(
            webRtc = bridge,
            controller = bridge,
        )
    } catch (failure: Exception) {
        // The bridge already exists at this point, so it is closed along with the watchers built
        // before it.
        transportRecoveryWatcher?.close()
        liveTrustWatchdog.close()
        bridge.close()
        throw failure
    }
    val deadlineWatchdog = try {
        // The watchdog gets lambdas rather than the runtime itself, so each scan takes a fresh
        // deadline snapshot.
        CallPhaseDeadlineWatchdog(
            scope = scope,
            snapshotProvider = { base.runtime.deadlineSnapshot() },
            timeoutHandler = { callId, phase, callGeneration ->
                base.runtime.timedOut(callId, phase, callGeneration)
            },
            policy = phaseDeadlinePolicy,
            scanIntervalMs = phaseDeadlineScanIntervalMillis,
        )
    } catch (failure: Exception) {
        transportRecoveryWatcher?.close()
        liveTrustWatchdog.close()
        bridge.close()
        throw failure
    }
    val turnRefreshWatchdog: AutoCloseable? =
        if (turnRefreshWatchdogFactory != null) {
            try {
                turnRefreshWatchdogFactory.create(base.runtime)
            } catch (failure: Exception) {
                // This is the last fallible construction, so every component built earlier is
                // closed before rethrowing.
                deadlineWatchdog.close()
                transportRecoveryWatcher?.close()
                liveTrustWatchdog.close()
                bridge.close()
                throw failure
            }
        } else {
            null
        }
    // The provider is called once here, and the assembly keeps the returned value, not the
    // provider.
    val mediaPresentation = mediaPresentationProvider()
    return LiveWebRtcCallRuntimeAssembly(
        runtime = base.runtime,
        durableDelivery = base.durableDelivery,
        callbackBridge = bridge,
        trustWatchdog = liveTrustWatchdog,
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
