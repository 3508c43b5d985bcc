/*
 * Builds the live WebRTC call runtime for one local device by passing Android-specific pieces to
 * the generic createLiveWebRtcCallRuntimeAssembly. A single AndroidM150ControllerBinding is shared
 * by every lambda handed over: frame cryptor backends, the TURN refresh watchdog, the transport
 * recovery watchdog, media presentation, conference media capture and platform shutdown all ask
 * the binding for its controller each time they run, not while the graph is being built. Two
 * guards run before anything is built. If assembly throws, the bound controller is shut down
 * before the original failure is rethrown.
 */
package com.taltavex.core.calls

import android.content.Context
import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Creates the complete production graph for exactly one account-device runtime:
 * one controller binding, one controller-bound frame cryptor factory, one live
 * TURN refresh authority, and one durable incoming coordinator.
 */
suspend fun createAndroidM150LiveWebRtcCallRuntimeAssembly(
    context: Context,
    scope: CoroutineScope,
    localAddress: MessagingDeviceAddress,
    incomingSignals: DurableIncomingCallSignalSource,
    terminalDispositions: PersistentCallTerminalDispositions,
    directoryLookup: CallDirectoryLookup,
    trustGate: CallSetupTrustGate,
    turnCredentialSource: TurnCredentialSource,
    innerSignalingProtector: CallSignalingProtector,
    signalSender: CallSignalSender,
    nowEpochMillis: () -> Long = { System.currentTimeMillis() },
    callbackQueueCapacity: Int = 256,
    authorizationRequired: () -> Boolean = { false },
    stateObserver: CallStateObserver? = null,
    incomingAllowed: (String) -> Boolean = { true },
    callIdFactory: () -> CallId = { CallId(UUID.randomUUID().toString()) },
    selectedRemoteDevice: MessagingDeviceAddress? = null,
    callAdmissionCurrent: () -> Boolean = { true },
    signalMux: ConferenceCallSignalMux? = null,
    sharedMedia: ConferenceMediaShare? = null,
): LiveWebRtcCallRuntimeAssembly {
    // This check runs first, so a rejected build throws IllegalStateException before any binding
    // or context work happens.
    check(BuildAuthorizedM150FrameCryptorSecurityGuard.allowSensitiveKeyInstallation()) {
        "Calls require approved release provenance or exact-artifact local debug acceptance"
    }
    // The source is compared by identity (===), so the dispositions must wrap this very incoming
    // source instance and not just an equal one. The address must also match, or
    // IllegalArgumentException is thrown.
    require(
        terminalDispositions.source === incomingSignals &&
            terminalDispositions.localAddress == localAddress,
    ) { "Call terminal persistence must belong to this exact incoming inbox and local device" }
    // Only the binding gets the application context; the invitation clock below gets the context
    // as passed in.
    val applicationContext = context.applicationContext
    // Created outside the try block so the catch block can still reach it and shut it down after a
    // failed assembly.
    val controllerBinding = AndroidM150ControllerBinding(applicationContext, sharedMedia)
    // The try covers only the generic assembly call, so a failure in the guards above never
    // reaches the cleanup below.
    return try {
        createLiveWebRtcCallRuntimeAssembly(
            scope = scope,
            localAddress = localAddress,
            incomingSignals = incomingSignals,
            terminalDispositions = terminalDispositions,
            directoryLookup = directoryLookup,
            trustGate = trustGate,
            turnCredentialSource = turnCredentialSource,
            webRtcControllerFactory = controllerBinding,
            mediaSecurity = FrameCryptorMediaE2eeController { callId, peerAccountId ->
                AndroidM150FrameCryptorBackendFactory(
                    controllerBinding.requireBoundController(),
                ).create(
                    callId,
                    peerAccountId,
                )
            },
            innerSignalingProtector = innerSignalingProtector,
            signalSender = signalSender,
            nowEpochMillis = nowEpochMillis,
            invitationClock = AndroidCallInvitationClock(context, nowEpochMillis),
            callbackQueueCapacity = callbackQueueCapacity,
            turnRefreshWatchdogFactory = { runtime ->
                LiveTurnCredentialRefreshWatchdog(
                    scope = scope,
                    runtime = runtime,
                    controller = controllerBinding.requireTurnRefreshController(),
                    source = turnCredentialSource,
                    localAddress = localAddress,
                    nowEpochMillis = nowEpochMillis,
                )
            },
            transportRecoveryWatcherFactory = { runtime ->
                WebRtcTransportRecoveryWatchdog(
                    scope = scope,
                    runtime = runtime,
                    currentTransportSessionGeneration = { callId ->
                        controllerBinding
                            .requireBoundController()
                            .currentTransportSessionGeneration(callId)
                    },
                )
            },
            platformShutdown = controllerBinding::shutdownBoundController,
            mediaPresentationProvider = {
                controllerBinding.requireBoundController().mediaPresentation
            },
            authorizationRequired = authorizationRequired,
            stateObserver = stateObserver,
            incomingAllowed = incomingAllowed,
            callIdFactory = callIdFactory,
            selectedRemoteDevice = selectedRemoteDevice,
            callAdmissionCurrent = callAdmissionCurrent,
            signalMux = signalMux,
            conferenceMediaProvider = { callId ->
                controllerBinding.requireBoundController().captureConferenceMedia(callId)
            },
        )
    } catch (failure: Throwable) {
        // NonCancellable lets the cleanup run even when the caller's coroutine is already
        // cancelled, for example when the failure is itself a CancellationException.
        withContext(NonCancellable) {
            try {
                controllerBinding.shutdownBoundController()
            } catch (cleanup: Throwable) {
                // A cleanup error is attached to the original failure so the original is the one
                // thrown. The identity check is needed because Throwable.addSuppressed rejects
                // self-suppression with IllegalArgumentException.
                if (cleanup !== failure) failure.addSuppressed(cleanup)
            }
        }
        // The original failure is rethrown unchanged, cancellation included, after cleanup has
        // been attempted.
        throw failure
    }
}
