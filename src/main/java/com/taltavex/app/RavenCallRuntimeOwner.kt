package com.taltavex.app

import android.content.Context
import com.taltavex.core.calls.CallMediaMode
import com.taltavex.core.calls.CallMediaPresentation
import com.taltavex.core.calls.CallMediaPriorityGate
import com.taltavex.core.calls.CallTerminalDispositionStore
import com.taltavex.core.calls.ConferenceCallSignalMux
import com.taltavex.core.calls.ConferenceControlService
import com.taltavex.core.calls.ConferenceControlState
import com.taltavex.core.calls.ConferenceLinkAdmission
import com.taltavex.core.calls.ConferenceMediaShare
import com.taltavex.core.calls.ConferencePairRuntimeState
import com.taltavex.core.calls.ConferencePlatformMediaBindings
import com.taltavex.core.calls.DurableCallTerminalPriorityCoordinator
import com.taltavex.core.calls.IncomingCallSignalCoordinator
import com.taltavex.core.calls.LiveWebRtcCallRuntimeAssembly
import com.taltavex.core.calls.LoadedCallPreparation
import com.taltavex.core.calls.OwnedCallAcknowledgementWorker
import com.taltavex.core.calls.OwnedCallIngressPump
import com.taltavex.core.network.BackendAuthorizationSession
import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

internal class RavenCallRuntimeOwner private constructor(
    private val context: Context,
    private val scope: CoroutineScope,
    private val incoming: IncomingCallSignalCoordinator,
    private val assembly: LiveWebRtcCallRuntimeAssembly,
    private val operations: RuntimeOperationGate,
    private val authorization: BackendAuthorizationSession,
    private val privacyGate: CallPrivacyGate,
    private val localAddress: MessagingDeviceAddress,
    private val signalMux: ConferenceCallSignalMux,
    private val terminalDispositions: CallTerminalDispositionStore,
    private val conferenceService: ConferenceControlService,
    private val ordinaryCallsBlocked: AtomicBoolean,
    private val ownerAdmission: AtomicBoolean,
    private val mayCommunicateWith: (String) -> Boolean,
    private val childFactory: suspend (
        CoroutineScope,
        ConferenceLinkAdmission,
        ConferenceMediaShare,
        CallMediaMode,
    ) -> LiveWebRtcCallRuntimeAssembly?,
) {
    // Platform session state; set while a platform session is bound to this owner.
    @Volatile
    private var platform: RavenCallPlatformSession? = null
    private var platformIsCurrent: (suspend () -> Boolean)? = null
    @Volatile
    private var platformMediaFanout: ConferencePlatformMediaBindings? = null
    private var platformMediaInterruption: CallMediaPresentation.PlatformLease? = null
    private var platformMediaPriority: CallMediaPriorityGate.CallLease? = null
    private var platformMediaPriorityOwner: LoadedCallPreparation<*>? = null

    private val closed = AtomicBoolean(false)
    private val platformMutex = Mutex()

    /**
     * This job has no parent, so cancelling scope does not cancel it. Because it is a
     * SupervisorJob, a failing child does not cancel its siblings.
     */
    private val ownerJob: Job = SupervisorJob()
    private val ownerContext = CallOwnedWorkContext(ownerJob)
    private val terminalPriority = DurableCallTerminalPriorityCoordinator()
    /**
     * The conference owner's ordinary-calls flag is bound to ownerAdmission, not to the
     * ordinaryCallsBlocked parameter.
     */
    private val conference = RavenConferenceOwner.fromValues(
        service = conferenceService,
        context = context,
        localAddress = localAddress,
        mux = signalMux,
        callAssembly = assembly,
        scope = scope,
        ordinaryCallsBlocked = ownerAdmission,
        mayCommunicateWith = mayCommunicateWith,
        childFactory = childFactory,
    )
    private val emptyConferenceState = MutableStateFlow(null as ConferenceControlState?)
    private val emptyConferencePairs = MutableStateFlow(emptyList<ConferencePairRuntimeState>())
    /**
     * The call state is read from assembly on every snapshot, so the pump always sees the current
     * value rather than one captured at construction.
     */
    private val ingressPump = OwnedCallIngressPump(
        signalCoordinator = incoming,
        callStateSnapshot = { assembly.state.value },
        peerSignalSource = assembly.peerSignalSource,
        terminalDisposition = ::disposeObservedTerminal,
    )
    /**
     * A fresh list is built on each poll. Pending acknowledgements from both the direct
     * coordinator and the conference mux go through incoming's acknowledger.
     */
    private val acknowledgements = OwnedCallAcknowledgementWorker(
        pendingSources = { listOf(incoming.pendingSignalAcknowledgements, signalMux.pendingSignalAcknowledgements) },
        acknowledge = incoming::acknowledgeSignalMessageBeforePersistence,
    )
    /**
     * platformPoll is the same Job as ownerJob, so cancelling it stops all owner work, not just
     * the poll. startPlatformPoll runs during construction, before activation and durationClock
     * are assigned.
     */
    private val platformPoll: Job = ownerJob.also(::startPlatformPoll)
    private val activation = CallRuntimeActivation(
        scope = scope,
        ordinaryCallsBlocked = ordinaryCallsBlocked,
        ownerAdmission = ownerAdmission,
        authorization = authorization,
        privacyGate = privacyGate,
        publishInactive = { published: CallRuntimeState ->
            incoming.publishLocallyActivatedState(state = published)
        },
        suspendConference = conference::deactivate,
        scheduleExpiredStop = acknowledgements::scheduleProcessWideStop,
    )
    /**
     * Activity is monitored and refreshed only through the mux's client sessions.
     */
    private val durationClock = CallDurationClock(
        scope = scope,
        monitorActive = signalMux::hasActiveClientSessions,
        refresh = signalMux::refreshInboundSessionActivity,
    )

}
