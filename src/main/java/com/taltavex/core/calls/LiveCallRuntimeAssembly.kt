/*
 * Builds a live call runtime by stacking wrappers over a RuntimeCallCoordinator, then wiring
 * durable incoming-signal delivery and terminal-priority handling to the outermost layer. Whether
 * terminal dispositions are persistent decides two things: the wire signaling variant and whether
 * invitations exist. Persistent dispositions supply both from the same incoming signal source. One
 * AutomaticMediaKeyCallRuntime instance serves every delivery role. The result exposes the runtime
 * and coordinators, and keeps a factory for further terminal-priority coordinators.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.UUID

/**
 * The constructor is internal, so code outside the module only obtains instances from
 * createLiveCallRuntimeAssembly; sharedTerminalPriority reuses this assembly's incoming source,
 * runtime and local address with a caller-supplied delivery coordinator.
 */
public class LiveCallRuntimeAssembly internal constructor(
    public val runtime: AutomaticMediaKeyCallRuntime,
    public val durableDelivery: DurableIncomingCallSignalDeliveryCoordinator,
    public val terminalPriority: DurableCallTerminalPriorityCoordinator,
    internal val signalHandler: DurableIncomingCallSignalHandler,
    internal val sharedTerminalPriority:
        (DurableIncomingCallSignalDeliveryCoordinator) -> DurableCallTerminalPriorityCoordinator,
)

/**
 * Defaults: the system clock feeds the invitation clock, ringing lasts 45_000 ms (45 s), every
 * caller string is allowed, call ids are random UUID strings, and admission is always current.
 */
public fun createLiveCallRuntimeAssembly(
    localAddress: MessagingDeviceAddress,
    incomingSignals: DurableIncomingCallSignalSource,
    terminalDispositions: CallTerminalDispositionStore,
    directoryLookup: CallDirectoryLookup,
    trustGate: CallSetupTrustGate,
    turnCredentialSource: TurnCredentialSource,
    webRtcController: CallWebRtcController,
    mediaSecurity: CallMediaSecurityRuntime,
    innerSignalingProtector: CallSignalingProtector,
    signalSender: CallSignalSender,
    nowEpochMillis: () -> Long = System::currentTimeMillis,
    invitationClock: CallInvitationClock =
        referenceCallInvitationClock(nowEpochMillis),
    incomingRingingMillis: Long =
        45_000L,
    stateObserver: CallStateObserver? = null,
    incomingAllowed: (String) -> Boolean = { true },
    callIdFactory: () -> CallId = { CallId(UUID.randomUUID().toString()) },
    selectedRemoteDevice: MessagingDeviceAddress? = null,
    callAdmissionCurrent: () -> Boolean = { true },
    signalMux: ConferenceCallSignalMux? = null,
): LiveCallRuntimeAssembly {
    // Dispositions must be scoped to the same local address as the runtime being built.
    require(terminalDispositions.localAddress == localAddress) {
        "Call terminal local scope mismatch"
    }
    // Identity (===), not equality: a persistent store must wrap this exact incoming source,
    // because that source's sequence counter and invitations are used below; non-persistent stores
    // pass unchecked.
    require(
        terminalDispositions !is PersistentCallTerminalDispositions ||
            terminalDispositions.source === incomingSignals,
    ) { "Call terminal inbox capability mismatch" }
    // With persistent dispositions the outgoing wire sequence counter comes from the durable
    // source for this address; otherwise no counter is passed.
    val wireSignaling =
        if (terminalDispositions is PersistentCallTerminalDispositions) {
            createPersistentCallWireSignalingRuntime(
                localAddress = localAddress,
                innerProtector = innerSignalingProtector,
                signalSender = signalSender,
                counter = terminalDispositions.source.outgoingWireSequenceCounter(
                    localAddress,
                ),
                nowEpochMillis = nowEpochMillis,
            )
        } else {
            createCallWireSignalingRuntime(
                localAddress = localAddress,
                innerProtector = innerSignalingProtector,
                signalSender = signalSender,
                nowEpochMillis = nowEpochMillis,
            )
        }
    // The coordinator protects signals through wireSignaling, which wraps the inner protector,
    // while also holding the raw signalSender.
    val coordinator = RuntimeCallCoordinator(
        localAddress = localAddress,
        directoryLookup = directoryLookup,
        trustGate = trustGate,
        turnCredentialSource = turnCredentialSource,
        webRtcController = webRtcController,
        mediaE2eeController = mediaSecurity,
        signalingProtector = wireSignaling,
        signalSender = signalSender,
        nowEpochMillis = nowEpochMillis,
        callIdFactory = callIdFactory,
        stateObserver = stateObserver,
        incomingAllowed = incomingAllowed,
        selectedRemoteDevice = selectedRemoteDevice,
        callAdmissionCurrent = callAdmissionCurrent,
        terminalDispositions = terminalDispositions,
    )
    // Wrapping order is coordinator, then withdrawal-aware, then media-key-aware, then automatic
    // media-key; each layer delegates to the one inside it.
    val withdrawalAware = WithdrawalAwareCallRuntime(coordinator)
    val mediaKeyAware = MediaKeyAwareCallRuntime(
        WithdrawalAwareMediaKeyCallRuntimeDelegate(withdrawalAware),
        localAddress = localAddress,
        mediaKeyInstaller = mediaSecurity,
        selectedRemoteDevice = selectedRemoteDevice,
        callAdmissionCurrent = callAdmissionCurrent,
    )
    // Null whenever dispositions are not persistent, and that null flows into both the runtime and
    // the delivery binding.
    val invitations =
        (terminalDispositions as? PersistentCallTerminalDispositions)?.source
            ?.invitations(
                localAddress = localAddress,
                clock = invitationClock,
                ringingMillis = incomingRingingMillis,
            )
    // Advertisements go through a transport built from the directory lookup, trust gate, wire
    // signaling and selected remote device.
    val runtime = AutomaticMediaKeyCallRuntime(
        delegate = mediaKeyAware,
        transport = RevalidatingCallMediaKeyAdvertisementTransport(
            directoryLookup,
            trustGate,
            wireSignaling,
            selectedRemoteDevice
        ),
        invitations = invitations,
    )
    // The same runtime object is passed for the offer, ICE, media-key and control roles.
    val delivery = createDurableCallRuntimeDeliveryBinding(
        incoming = incomingSignals,
        offerRuntime = runtime,
        iceRuntime = runtime,
        mediaKeyRuntime = runtime,
        controlRuntime = runtime,
        terminalDispositions = terminalDispositions,
        invitations = invitations,
        signalMux = signalMux,
    )
    // Created after delivery because it takes delivery.delivery as its delivery coordinator.
    val terminalPriority = DurableCallTerminalPriorityCoordinator(
        incoming = incomingSignals,
        delivery = delivery.delivery,
        runtime = runtime,
        localAddress = localAddress,
    )
    // Each call of sharedTerminalPriority builds a new coordinator, whereas terminalPriority is
    // bound to this assembly's own delivery coordinator.
    return LiveCallRuntimeAssembly(
        runtime = runtime,
        durableDelivery = delivery.delivery,
        terminalPriority = terminalPriority,
        signalHandler = delivery.signalHandler,
        sharedTerminalPriority = { outer ->
            DurableCallTerminalPriorityCoordinator(
                incoming = incomingSignals,
                delivery = outer,
                runtime = runtime,
                localAddress = localAddress,
            )
        },
    )
}
