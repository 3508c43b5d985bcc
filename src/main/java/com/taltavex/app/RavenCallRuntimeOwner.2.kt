package com.taltavex.app

import android.content.Context
import android.os.SystemClock
import com.taltavex.core.calls.CallMediaMode
import com.taltavex.core.calls.CallPhase
import com.taltavex.core.calls.CallTerminalDispositionStore
import com.taltavex.core.calls.ConferenceCallSignalMux
import com.taltavex.core.calls.ConferenceControlService
import com.taltavex.core.calls.ConferenceControlState
import com.taltavex.core.calls.ConferenceLinkAdmission
import com.taltavex.core.calls.ConferenceMediaShare
import com.taltavex.core.calls.ConferencePairRuntimeState
import com.taltavex.core.calls.ConferencePlatformMediaBindings
import com.taltavex.core.calls.IncomingCallSignalCoordinator
import com.taltavex.core.calls.LiveWebRtcCallRuntimeAssembly
import com.taltavex.core.calls.OwnedCallAcknowledgementWorker
import com.taltavex.core.calls.OwnedCallIngressPump
import com.taltavex.core.network.BackendAuthorizationSession
import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class RavenCallRuntimeOwner private constructor(
    private val context: Context,
    private val scope: CoroutineScope,
    private val incoming: IncomingCallSignalCoordinator,
    internal val assembly: LiveWebRtcCallRuntimeAssembly,
    private val operations: RuntimeOperationGate,
    internal val authorization: BackendAuthorizationSession,
    private val privacyGate: CallPrivacyGate?,
    private val localAddress: MessagingDeviceAddress,
    private val signalMux: ConferenceCallSignalMux,
    private val terminalDispositions: CallTerminalDispositionStore,
    private val conferenceService: ConferenceControlService?,
    private val ordinaryCallsBlocked: AtomicBoolean,
    private val ownerAdmission: AtomicBoolean,
    private val mayCommunicateWith: (String) -> Boolean,
    private val childFactory: suspend (
        CoroutineScope,
        ConferenceLinkAdmission,
        ConferenceMediaShare,
        CallMediaMode
    ) -> LiveWebRtcCallRuntimeAssembly,
) {
    internal val closed = AtomicBoolean(false)
    private val platformMutex = Mutex()
    private val platformPoll: Job
    /**
     * The owner scope must carry a Job; construction fails fast with IllegalStateException
     * otherwise, and ownerJob completing with a cause later closes the owner.
     */
    private val ownerJob = checkNotNull(scope.coroutineContext[Job])
    /**
     * The scope must also carry a CallOwnedWorkContext, or construction throws.
     */
    private val ownerContext = checkNotNull(
        scope.coroutineContext[CallOwnedWorkContext.Key],
    )
    /**
     * The assembly must supply a terminal-priority queue; without one the owner cannot be built.
     */
    private val terminalPriority =
        assembly.terminalPriority
            ?: throw IllegalStateException("CALL_TERMINAL_PRIORITY_REQUIRED")
    internal val conference = conferenceService?.let {
        RavenConferenceOwner(
            context = context,
            localAddress = localAddress,
            scope = scope,
            operations = operations,
            service = it,
            assembly = assembly,
            signalMux = signalMux,
            terminalDispositions = terminalDispositions,
            ordinaryCallsBlocked = ordinaryCallsBlocked,
            mayCommunicateWith = mayCommunicateWith,
            closeOrdinaryCall = ::closeOrdinaryCall,
            platformMediaProvider = { platformMediaFanout },
            childFactory = childFactory,
        )
    }
    @Volatile private var platformMediaFanout: ConferencePlatformMediaBindings? =
        null

    private val emptyConferenceState =
        MutableStateFlow(ConferenceControlState())
    private val emptyConferencePairs =
        MutableStateFlow<List<ConferencePairRuntimeState>>(emptyList())
    /** Gated incoming producer. */
    private val ingressPump = OwnedCallIngressPump(
        scope = scope,
        submit = { block -> operations.runIfOpen { block() } },
        drain = {
            if (!authorization.isAuthRequired()) {
                val record =
                    assembly.durableDelivery.drain(100)
                privacyGate?.flushRequests()
                val state = assembly.runtime.currentState()
                val callId = state.callId
                if (
                    callId != null &&
                    state.phase == CallPhase.INCOMING_RINGING &&
                    !closed.get()
                ) {
                    // Re-announces ringing only while the call is still ringing and the owner is
                    // open.
                    assembly.runtime.notifyIncomingRinging(callId)
                }
                // Runs after the privacy flush and ringing notification, so those still happen
                // when delivery reports retryable failures.
                check(record.retryableFailures.isEmpty()) {
                    "CALL_INGRESS_RETRY"
                }
            }
        },
        lifecycleDrain = {
            if (!closed.get()) {
                // Bounded batch of 100; skipped entirely once the owner is closed.
                terminalPriority.drain(100)
                conference?.drainTerminalPriority(
                    100,
                )
            }
        },
        autoStart = false,
    )
    /**
     * Acknowledgement worker for incoming call signals; each turn runs
     * through [RuntimeOperationGate.runIfOpen].
     */
    private val acknowledgements = OwnedCallAcknowledgementWorker(
        scope = scope,
        incoming = incoming,
        runGate = { block -> operations.runIfOpen { block() } },
        autoStart = false,
    )

    private val activation: CallRuntimeActivation
    /**
     * elapsedRealtime is monotonic and keeps counting through sleep, so wall-clock changes do not
     * skew call duration.
     */
    private val durationClock = CallDurationClock(SystemClock::elapsedRealtime)

    init {
        // Releases terminal platform resources every 250 ms while the activation is live.
        platformPoll = scope.launch(start = CoroutineStart.LAZY) {
            if (!isActive || !activation.isActive()) return@launch
            while (true) {
                delay(250L)
                // The mutex keeps releases from overlapping with other holders of platformMutex.
                platformMutex.withLock { releaseTerminalPlatform() }
                if (!isActive || !activation.isActive()) return@launch
            }
        }
        activation =
            CallRuntimeActivation(
                start = {
                    ownerJob.invokeOnCompletion { cause ->
                        cause?.let {
                            // Any non-null cause, including cancellation, closes the owner; normal
                            // completion does not.
                            closeOwner(
                                reportCompletedFailure = true,
                                closeExternallyJoined = false,
                            )
                        }
                    }
                    ingressPump.start()
                    ingressPump.wake()
                    acknowledgements.start()
                    acknowledgements.wake()
                    platformPoll.start()
                    conferenceService?.run {
                        // Reconciliation runs after the workers have started; a failed result
                        // aborts activation with the DURABLE_STATE failure name.
                        val result = reconcile()
                        check(result.succeeded) {
                            ConferenceJoinFailure.DURABLE_STATE.name
                        }
                    }
                },
                dead = { dead.set(true) },
            )
    }

}
