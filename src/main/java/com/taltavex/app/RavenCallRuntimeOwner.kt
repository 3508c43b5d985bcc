/*
 * Runs one call runtime assembly and ties it to the device's platform call session, an optional
 * conference owner and two background intake workers. Activation starts the ingress pump, the
 * acknowledgement worker, a 250 ms platform poll and the conference owner. Stopping activation
 * marks the owner closed and stops intake admission. Call controls first check activation and then
 * go to assembly.runtime; outgoing and accept paths finish their preparation under platformMutex,
 * which also guards the platform session and its media leases. shutdown stops activation, shuts
 * down the conference, signal mux, assembly and platform, and then cancels and joins all owned
 * work.
 */
package com.taltavex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.taltavex.core.calls.CallControlSnapshot
import com.taltavex.core.calls.CallCoordinatorEventResult
import com.taltavex.core.calls.CallId
import com.taltavex.core.calls.CallMediaMode
import com.taltavex.core.calls.CallMediaPresentation
import com.taltavex.core.calls.CallMediaPriorityGate
import com.taltavex.core.calls.CallPhase
import com.taltavex.core.calls.CallPreparation
import com.taltavex.core.calls.CallRejectReason
import com.taltavex.core.calls.CallState
import com.taltavex.core.calls.CallStateObserver
import com.taltavex.core.calls.CallTerminalDispositionStore
import com.taltavex.core.calls.ConferenceCallSignalMux
import com.taltavex.core.calls.ConferenceControlService
import com.taltavex.core.calls.ConferenceControlState
import com.taltavex.core.calls.ConferenceLinkAdmission
import com.taltavex.core.calls.ConferenceMediaShare
import com.taltavex.core.calls.ConferencePairRuntimeState
import com.taltavex.core.calls.ConferencePlatformMediaBindings
import com.taltavex.core.calls.IncomingCallLocalControlResult
import com.taltavex.core.calls.IncomingCallSignalCoordinator
import com.taltavex.core.calls.IncomingCallSignalSyncResult
import com.taltavex.core.calls.LiveWebRtcCallRuntimeAssembly
import com.taltavex.core.calls.LoadedCallPreparation
import com.taltavex.core.calls.OutgoingCallStartResult
import com.taltavex.core.calls.OwnedCallAcknowledgementWorker
import com.taltavex.core.calls.OwnedCallIngressPump
import com.taltavex.core.calls.ProcessCallMediaPriority
import com.taltavex.core.database.RavenEncryptedDatabase
import com.taltavex.core.messaging.LocalChatRepository
import com.taltavex.core.messaging.LocalPrivacyControls
import com.taltavex.core.network.AuthenticatedBackendTransport
import com.taltavex.core.network.AuthenticatedCallSignalingApi
import com.taltavex.core.network.BackendAuthorizationSession
import com.taltavex.core.network.DefaultE2eeDeviceDirectoryRepository
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.ProtocolStateBackend
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * ordinaryCallsBlocked and mayCommunicateWith are only handed on to the conference owner.
 * ownerAdmission is shared with code outside this class and is cleared when activation stops.
 * childFactory builds child assemblies for the conference owner.
 */
internal class RavenCallRuntimeOwner internal constructor(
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
    // Platform session state; set while a platform session is bound to this owner.
    @Volatile
    private var platform: RavenCallPlatformSession? = null
    /**
     * Currency test for the bound session: preparePlatform sets it to the preparation's isCurrent,
     * and prepareConferencePlatform sets it to "conference in progress". releaseTerminalPlatform
     * closes the session when it returns false. While it is null, that check never fires.
     */
    private var platformIsCurrent: (suspend () -> Boolean)? = null
    @Volatile
    private var platformMediaFanout: ConferencePlatformMediaBindings? = null
    /**
     * Lease from mediaPresentation.bindPlatform; closePlatform releases it after the fanout and
     * before the priority lease.
     */
    private var platformMediaInterruption: CallMediaPresentation.PlatformLease? = null
    /**
     * Process-wide call media priority lease; closePlatform releases it last, after the session
     * and the media leases.
     */
    internal var platformMediaPriority: CallMediaPriorityGate.CallLease? = null
    /**
     * Only preparePlatform sets this, to the preparation that owns the priority lease;
     * closePlatform clears it.
     */
    internal var platformMediaPriorityOwner: LoadedCallPreparation<*>? = null

    /**
     * Set to true only by activationStop and never reset here, so drains, syncs, preparations and
     * captures stay short-circuited afterwards.
     */
    internal val closed = AtomicBoolean(false)
    // Guards access to the platform session.
    private val platformMutex = Mutex()
    /**
     * Lazy poll job; activationStart is the only place that starts it.
     */
    private val platformPoll: Job
    /**
     * The scope must carry a Job. shutdown uses it to refuse callers from inside the owner's own
     * job tree and to wait for all owned work.
     */
    private val ownerJob = checkNotNull(scope.coroutineContext[Job])
    /**
     * Required context element that shutdownCallOwnedWork receives to run the staged shutdown.
     */
    private val ownerContext = checkNotNull(
        scope.coroutineContext[CallOwnedWorkContext.Key],
    )
    /**
     * Construction fails unless the assembly exposes a terminal-priority queue, because
     * terminalDrain drains it on every pass.
     */
    private val terminalPriority =
        assembly.terminalPriority
            ?: throw IllegalStateException("CALL_TERMINAL_PRIORITY_REQUIRED")
    /**
     * Exists only when a conference service is supplied. Its callbacks let it end the ordinary
     * call, read the current fanout and prepare or close the platform. The close callback takes
     * platformMutex, and prepareConferencePlatform takes the lock itself.
     */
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
            preparePlatform = { mode -> prepareConferencePlatform(mode) },
            closePlatform = { platformMutex.withLock { closePlatform() } },
            childFactory = childFactory,
        )
    }

    /**
     * Fallback flows used without a conference service, so the state getters never return null.
     */
    private val emptyConferenceState = MutableStateFlow(ConferenceControlState())
    private val emptyConferencePairs = MutableStateFlow<List<ConferencePairRuntimeState>>(emptyList())
    /** Gated incoming producer. */
    private val ingressPump = OwnedCallIngressPump(
        scope = scope,
        withOwnerOperation = { block -> operations.runIfOpen { block() } },
        regularDrain = {
            if (!authorization.isAuthRequired) {
                // The regular drain does nothing while authorization is required; otherwise it
                // drains at most 100 durable delivery records per pass.
                val record =
                    assembly.durableDelivery.drain(100)
                // Pending privacy-gate requests are flushed on every drain pass.
                privacyGate?.flushRequests()
                val state = assembly.runtime.currentState()
                val callId = state.callId
                if (
                    callId != null &&
                    state.phase == CallPhase.INCOMING_RINGING &&
                    !closed.get()
                ) {
                    // A call that is still ringing after the drain gets its ringing notice again,
                    // unless the owner closed meanwhile.
                    assembly.runtime.notifyIncomingRinging(callId)
                }
                // The check runs only after the flush and the ringing notice, and it throws when
                // any record failed in a retryable way. The pass is therefore reported as failed
                // even though its other steps took effect.
                check(record.retryableFailures.isEmpty()) {
                    "CALL_INGRESS_RETRY"
                }
            }
        },
        terminalDrain = {
            if (!closed.get()) {
                // Terminal-priority work is drained first for the ordinary call, then for the
                // conference, at most 100 items each, and not at all once the owner is closed.
                terminalPriority.drain(100)
                conference?.drainTerminalPriority(
                    100,
                )
            }
        },
        startImmediately = false,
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

    /**
     * Assigned in init only after platformPoll is launched; the poll body reads it.
     */
    private val activation: CallRuntimeActivation
    /**
     * Measures call durations on the monotonic elapsed-since-boot clock, so wall-clock changes do
     * not affect them; it is applied to every control snapshot.
     */
    private val durationClock = CallDurationClock(SystemClock::elapsedRealtime)

    init {
        // Releases terminal platform resources every 250 ms while the activation is live.
        platformPoll = scope.launch(start = CoroutineStart.LAZY) {
            // Because the job is lazy, this body first runs when activationStart calls start(),
            // and by then activation has been assigned.
            if (!isActive || !activation.isActive) return@launch
            while (true) {
                delay(250L)
                // Each tick takes platformMutex, so it never runs at the same time as a
                // preparation, a capture or shutdown.
                platformMutex.withLock { releaseTerminalPlatform() }
                if (!isActive || !activation.isActive) return@launch
            }
        }
        activation = CallRuntimeActivation(
            startOwnedWork = ::activationStart,
            stopIntake = ::activationStop,
        )
    }

    /**
     * Returns null before activation; both platform preparations use checkNotNull on it, so
     * preparing an inactive owner throws.
     */
    val mediaPresentation: CallMediaPresentation?
        get() = if (activation.isActive) assembly.mediaPresentation else null

    val conferenceState: StateFlow<ConferenceControlState>
        get() = conference?.state ?: emptyConferenceState
    val conferencePairs: StateFlow<List<ConferencePairRuntimeState>>
        get() = conference?.pairs ?: emptyConferencePairs
    val conferenceInProgress: Boolean
        get() = activation.isActive && conference?.inProgress == true

    val conferenceMicrophoneMuted: Boolean
        get() = conference?.microphoneMuted == true

    /**
     * The conference interruption and speaker handles are exposed only while a conference runs and
     * a platform session exists.
     */
    val conferenceAudioInterruption: CallAudioInterruptionHandle?
        get() = if (conferenceInProgress) platform?.captureAudioInterruption() else null

    val conferenceSpeaker: CallSpeakerHandle?
        get() = if (conferenceInProgress) platform?.captureSpeaker() else null
    fun conferenceMediaHandle(callId: String): CallMediaPresentation.Handle? =
        if (activation.isActive) conference?.mediaHandle(callId) else null
    /**
     * Returns false when inactive, when there is no conference, or when the conference refuses the
     * change.
     */
    fun setConferenceMicrophoneMuted(muted: Boolean): Boolean =
        activation.isActive && conference?.setMicrophoneMuted(muted) == true

    /**
     * Reads the current mute state and then sets its opposite; the two steps are not atomic.
     */
    fun toggleConferenceMicrophoneMuted(): Boolean =
        setConferenceMicrophoneMuted(!conferenceMicrophoneMuted)
    /**
     * invite and accept throw CONFERENCE_UNAVAILABLE without a conference owner.
     */
    suspend fun inviteConference(peerAccountId: String) { requireActive(); conference?.invite(peerAccountId) ?: error("CONFERENCE_UNAVAILABLE") }
    suspend fun acceptConference(invitationId: UUID) { requireActive(); conference?.accept(invitationId) ?: error("CONFERENCE_UNAVAILABLE") }
    /**
     * decline and leave are silent no-ops when there is no conference owner.
     */
    suspend fun declineConference(invitationId: UUID) { requireActive(); conference?.decline(invitationId) }
    suspend fun leaveConference() { requireActive(); conference?.leave() }
    /**
     * The checked variants forward their expected identifiers to the conference owner and throw
     * CONFERENCE_UNAVAILABLE when there is none.
     */
    suspend fun inviteConferenceChecked(peerAccountId: String, expectedRoomId: String, expectedAnchorId: String, expectedGeneration: Long) { requireActive(); conference?.inviteChecked(peerAccountId, expectedRoomId, expectedAnchorId, expectedGeneration) ?: error("CONFERENCE_UNAVAILABLE") }
    suspend fun leaveConferenceChecked(expectedRoomId: String) { requireActive(); conference?.leaveChecked(expectedRoomId) ?: error("CONFERENCE_UNAVAILABLE") }
    suspend fun leavePendingConferenceChecked(expectedInvitationId: UUID) { requireActive(); conference?.leavePendingChecked(expectedInvitationId) ?: error("CONFERENCE_UNAVAILABLE") }
    fun setConferenceMicrophoneMutedChecked(expectedRoomId: String, muted: Boolean): Boolean =
        activation.isActive && conference?.setMicrophoneMutedChecked(expectedRoomId, muted) == true
    /**
     * Refreshes the service state, then redraws invitation notifications from it. The redraw is
     * skipped if the owner closed during the refresh.
     */
    suspend fun refreshConferenceNotifications() {
        if (!activation.isActive || closed.get()) return
        val service = conferenceService ?: return
        service.refresh()
        if (!closed.get()) {
            RavenConferenceInvitationNotifications.update(context, service.state.value)
        }
    }

    private fun activationStart() {
        // Both workers must accept activation; otherwise this throws CALL_RUNTIME_CLOSED before
        // the poll or the conference start.
        check(ingressPump.activate() && acknowledgements.activate()) { "CALL_RUNTIME_CLOSED" }
        platformPoll.start()
        conference?.activate()
    }

    private fun activationStop() {
        // Only stops admission and sets the closed flag. Running workers are cancelled and joined
        // by shutdown.
        ownerAdmission.set(false)
        closed.set(true)
        ingressPump.stopAdmission()
        acknowledgements.stopAdmission()
    }

    fun activate(): Boolean = activation.activate()

    // A conference joined from another call ends this device's ordinary call first.
    private suspend fun closeOrdinaryCall() {
        val state = assembly.runtime.currentState()
        val callId = state.callId ?: return
        // An idle or already terminated call is left alone.
        if (state.phase != CallPhase.IDLE && state.phase != CallPhase.TERMINATED) {
            assembly.runtime.hangup(callId)
        }
    }
    /**
     * Throws CALL_RUNTIME_NOT_ACTIVE before activation and after the owner has closed.
     */
    private fun requireActive() { check(activation.isActive && !closed.get()) { "CALL_RUNTIME_NOT_ACTIVE" } }

    fun setSpeaker(enabled: Boolean): Boolean {
        // Returns false when inactive or when no platform session is bound.
        return activation.isActive && platform?.setSpeaker(enabled) == true
    }

    val speakerEnabled: Boolean get() { return activation.isActive && platform?.speakerEnabled == true }

    /**
     * Binds the platform session for an ordinary call on behalf of one loaded preparation. Unlike
     * prepareConferencePlatform, it does not take platformMutex itself.
     */
    internal suspend fun preparePlatform(
        mode: CallMediaMode,
        loaded: LoadedCallPreparation<*>
    ) {
        // Authorization and permissions are checked before closePlatform, so a refused request
        // leaves any existing session untouched.
        if (authorization.isAuthRequired) throw IllegalStateException("AUTH_REQUIRED")
        if (
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            throw IllegalStateException("CALL_MICROPHONE_PERMISSION_REQUIRED")
        }
        if (
            mode == CallMediaMode.AUDIO_VIDEO &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            throw IllegalStateException("CALL_CAMERA_PERMISSION_REQUIRED")
        }
        // The old session is released first; the new priority lease is keyed by the loaded
        // preparation, and that preparation is recorded as its owner.
        closePlatform()
        platformMediaPriority = ProcessCallMediaPriority.gate.acquireCall(loaded)
        platformMediaPriorityOwner = loaded
        try {
            // Rechecked once the priority is held. If the owner closed, authorization lapsed or
            // the preparation is no longer current, everything is released and the call returns
            // without a session.
            if (
                closed.get() ||
                authorization.isAuthRequired ||
                !loaded.isCurrent()
            ) {
                closePlatform()
                return
            }
            val lease = checkNotNull(mediaPresentation).bindPlatform()
            platformMediaInterruption = lease
            val fanout = ConferencePlatformMediaBindings(lease)
            platformMediaFanout = fanout
            // The loss callback acts only if the preparation is still current. It closes the
            // platform only if the fanout is still this instance, so a newer session bound
            // meanwhile survives.
            val starter: suspend () -> RavenCallPlatformSession = {
                RavenCallPlatformSession.start(
                    context,
                    mode,
                    { muted -> fanout.setInterrupted(muted) },
                    { scope.launch { if (loaded.isCurrent()) { leaveOrReportPlatformLost(this@RavenCallRuntimeOwner, loaded); platformMutex.withLock { if (platformMediaFanout === fanout) closePlatform() } } } }
                )
            }
            val currentCheck: suspend () -> Boolean = {
                !closed.get() && !authorization.isAuthRequired && loaded.isCurrent()
            }
            val closeSession: suspend (RavenCallPlatformSession) -> Unit = { session -> session.close() }
            // A null result is treated as stale, and the leases taken above are released.
            val integrated = createCurrentPlatformSession(
                starter,
                currentCheck,
                closeSession
            )
            if (integrated == null) {
                closePlatform()
                return
            }
            platform = integrated
            // From here on, the poll closes the session once this preparation stops being current.
            platformIsCurrent = { loaded.isCurrent() }
            platform?.updateProgress(assembly.runtime.currentState().phase)
            // The preparation may have been replaced while the platform session started.
            if (!closed.get() && loaded.isCurrent()) return
            closePlatform()
        } catch (failure: Throwable) {
            try {
                withContext(NonCancellable) { closePlatform() }
            } catch (cleanup: Throwable) {
                failure.addSuppressed(cleanup)
            }
            throw failure
        }
    }

    /**
     * Prepares the conference call platform while holding the platform lock. Once the media
     * priority is held, any failure closes the platform again before it is rethrown.
     */
    internal suspend fun prepareConferencePlatform(
        mode: CallMediaMode
    ): ConferencePlatformMediaBindings = platformMutex.withLock {
        // Unlike preparePlatform, it binds the media lease before taking the priority lease, and
        // it keys the priority lease by the bindings instead of a preparation.
        if (closed.get() || authorization.isAuthRequired) {
            throw IllegalStateException("CALL_RUNTIME_CLOSED")
        }
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            throw IllegalStateException("CALL_MICROPHONE_PERMISSION_REQUIRED")
        }
        if (mode == CallMediaMode.AUDIO_VIDEO && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            throw IllegalStateException("CALL_CAMERA_PERMISSION_REQUIRED")
        }
        closePlatform()
        val lease = checkNotNull(mediaPresentation).bindPlatform()
        val bindings = ConferencePlatformMediaBindings(lease)
        platformMediaInterruption = lease
        platformMediaFanout = bindings
        val priorityGate = ProcessCallMediaPriority.gate
        platformMediaPriority = priorityGate.acquireCall(bindings)
        try {
            platform = RavenCallPlatformSession.start(
                context = context,
                mode = mode,
                holdMedia = { muted -> bindings.setInterrupted(muted) },
                onInterrupted = {
                    scope.launch {
                        platformMutex.withLock {
                            if (platformMediaFanout === bindings) closePlatform()
                        }
                        conference?.handleAmbientEnded()
                    }
                }
            )
            // Rechecked after the session starts; if the owner closed, authorization lapsed or the
            // conference ended, the catch below releases everything.
            if (
                closed.get() ||
                authorization.isAuthRequired ||
                conference?.inProgress != true
            ) error("CONFERENCE_PLATFORM_STALE")
            // The poll keeps this session only while a conference is in progress.
            platformIsCurrent = { conference?.inProgress == true }
            // The session starts in NEGOTIATING progress; the poll raises it to ACTIVE once any
            // pair is active.
            platform?.updateProgress(CallPhase.NEGOTIATING)
        } catch (failure: Throwable) {
            try {
                withContext(NonCancellable) {
                    closePlatform()
                }
            } catch (closeFailure: Throwable) {
                failure.addSuppressed(closeFailure)
            }
            throw failure
        }
        // The caller receives the same bindings that platformMediaFanout now holds.
        bindings
    }

    /**
     * Does not lock; callers decide whether platformMutex is held.
     */
    private suspend fun closePlatform() {
        val previous = platform
        val previousPriority = platformMediaPriority
        val previousInterruption = platformMediaInterruption
        val previousFanout = platformMediaFanout
        // Every field is cleared before anything is closed, so a close that throws still leaves
        // the owner with no bound platform.
        platform = null
        platformMediaInterruption = null
        platformMediaFanout = null
        platformIsCurrent = null
        platformMediaPriority = null
        platformMediaPriorityOwner = null
        try {
            previous?.close()
        } finally {
            // The media leases are released even when closing the session fails.
            try {
                previousFanout?.close()
                previousInterruption?.close()
            } finally {
                previousPriority?.close()
            }
        }
    }

    // Keeps the platform session in step with the call: during a conference it reports the
    // combined progress of the pairs, otherwise it closes the session once the call has ended
    // or the platform is no longer current.
    private suspend fun releaseTerminalPlatform() {
        // During a conference, the original call's media is detached from the fanout once that
        // call is idle or terminated.
        if (conference?.inProgress == true) {
            val originalPhase = assembly.runtime.currentState().phase
            if (originalPhase == CallPhase.TERMINATED || originalPhase == CallPhase.IDLE) {
                platformMediaFanout?.detachOriginal()
            }
            // Progress is the best pair phase. For example, pairs in NEGOTIATING and ACTIVE report
            // ACTIVE, while pairs in NEGOTIATING only report NEGOTIATING.
            val phase = if (conference.pairs.value.any { it.phase == CallPhase.ACTIVE }) {
                CallPhase.ACTIVE
            } else {
                CallPhase.NEGOTIATING
            }
            platform?.updateProgress(phase)
            return
        }
        val phase = assembly.runtime.currentState().phase
        // A null currency test makes `null == false` false, so only an idle or terminated phase
        // closes the session in that case.
        if (phase == CallPhase.IDLE || phase == CallPhase.TERMINATED || platformIsCurrent?.invoke() == false) {
            closePlatform()
        } else {
            platform?.updateProgress(phase)
        }
    }

    /**
     * Refusals come back as TransportFailure, checked in order: closed, auth required, not active.
     * None of these cases fetches anything.
     */
    suspend fun syncIncoming(limit: Int = 100): IncomingCallSignalSyncResult {
        if (closed.get()) {
            return IncomingCallSignalSyncResult.TransportFailure("CALL_RUNTIME_CLOSED")
        }
        if (authorization.isAuthRequired) {
            return IncomingCallSignalSyncResult.TransportFailure("AUTH_REQUIRED")
        }
        if (!activation.isActive) {
            return IncomingCallSignalSyncResult.TransportFailure("CALL_RUNTIME_NOT_ACTIVE")
        }
        // Each committed signal ticket is admitted to the acknowledgement worker, and at most
        // limit signals are fetched.
        val ingress = incoming.fetchAndCommit({ ticket -> acknowledgements.admit(ticket) }, limit)
        if (closed.get()) {
            return ingress
        }
        // Kicks the pump so the fetched signals are drained promptly; this is skipped if the owner
        // closed during the fetch.
        ingressPump.kick()
        return ingress
    }

    suspend fun currentState(): CallState = assembly.runtime.currentState()

    suspend fun actualCallControlSnapshot(): CallControlSnapshot =
        durationClock.observe(assembly.runtime.actualCallControlSnapshot())

    /**
     * Grants a retirement handle only while authorization is required, the owner is open and no
     * conference runs, and only if the runtime hands out an idle lease.
     */
    suspend fun acquireAuthorizationRetirement(): RuntimeAuthorizationRetirement? {
        if (closed.get() || !authorization.isAuthRequired || conference?.inProgress == true) {
            return null
        }
        val lease = assembly.runtime.acquireIdleRetirementLease() ?: return null
        try {
            // The platform is released under the lock before the handle is returned, so an ended
            // call leaves no session behind.
            platformMutex.withLock {
                releaseTerminalPlatform()
            }
            if (closed.get()) {
                assembly.runtime.releaseIdleRetirementLease(lease)
                return null
            }
            // The handle stops being current once the owner closes or the runtime no longer owns
            // the lease.
            return object : RuntimeAuthorizationRetirement {
                override suspend fun isCurrent(): Boolean =
                    if (!closed.get()) assembly.runtime.ownsIdleRetirementLease(lease) else false

                override suspend fun release() {
                    assembly.runtime.releaseIdleRetirementLease(lease)
                }
            }
        } catch (failure: Throwable) {
            // The lease is handed back even when this coroutine is being cancelled.
            withContext(NonCancellable) {
                assembly.runtime.releaseIdleRetirementLease(lease)
            }
            throw failure
        }
    }

    /** Atomically captures the live handles that exist for this exact active call. */
    suspend fun captureUiMediaHandles(callId: CallId, expectedGeneration: Long): CallUiMediaHandles? {
        // Fails fast for a non-positive generation or a call that is not ACTIVE with this id and
        // generation.
        if (closed.get()) return null
        val before = actualCallControlSnapshot()
        val state = before.state
        if (
            expectedGeneration <= 0L ||
            before.callGeneration != expectedGeneration ||
            state.callId != callId ||
            state.phase != CallPhase.ACTIVE
        ) {
            return null
        }
        val captured = platformMutex.withLock {
            CallUiMediaHandles(
                callId = callId,
                callGeneration = expectedGeneration,
                media = mediaPresentation?.capture(callId),
                speaker = platform?.captureSpeaker(),
                audioInterruption = platform?.captureAudioInterruption(),
            )
        }
        // Snapshots taken before and after the capture must match. For example, with
        // expectedGeneration 3, a before snapshot at generation 3 ACTIVE and an after snapshot at
        // generation 4 yield null.
        val after = actualCallControlSnapshot()
        val afterState = after.state
        return if (
            !closed.get() &&
            after.callGeneration == expectedGeneration &&
            afterState.callId == callId &&
            afterState.phase == CallPhase.ACTIVE
        ) {
            captured
        } else {
            null
        }
    }

    /**
     * Waits for the regular background ingress drain. Returns false before
     * activation or after the owner is closed.
     */
    suspend fun awaitBackgroundIngress(): Boolean =
        activation.isActive && !closed.get() && ingressPump.awaitRegularDrain()

    suspend fun startOutgoing(peerAccountId: String, mediaMode: CallMediaMode): OutgoingCallStartResult {
        // requireActive throws, while auth and conference conflicts come back as permanent
        // rejections.
        requireActive()
        if (authorization.isAuthRequired) {
            return OutgoingCallStartResult.Rejected("AUTH_REQUIRED", permanent = true)
        }
        if (conferenceInProgress) {
            return OutgoingCallStartResult.Rejected("CONFERENCE_ALREADY_ACTIVE", permanent = true)
        }
        return assembly.runtime
            .beginStartOutgoing(peerAccountId, mediaMode)
            .completePreparation(mediaMode)
    }

    /**
     * An accept passes no requested media mode to the preparation.
     */
    suspend fun acceptIncoming(callId: CallId): IncomingCallLocalControlResult {
        requireActive()
        if (authorization.isAuthRequired) {
            return IncomingCallLocalControlResult.Rejected("AUTH_REQUIRED", currentState())
        }
        return assembly.runtime
            .beginAcceptIncoming(callId)
            .completePreparation(null)
    }

    /**
     * The runtime accepts only if the call id and generation still match.
     */
    suspend fun acceptIncomingIfCurrent(
        callId: CallId,
        expectedGeneration: Long,
    ): IncomingCallLocalControlResult {
        requireActive()
        if (authorization.isAuthRequired) {
            return IncomingCallLocalControlResult.Rejected("AUTH_REQUIRED", currentState())
        }
        return assembly.runtime.beginAcceptIncomingIfCurrent(callId, expectedGeneration)
            .completePreparation(null)
    }

    /**
     * The IfCurrent controls below hand the expected generation to the runtime, which decides
     * whether the call still matches.
     */
    suspend fun rejectIncomingIfCurrent(
        callId: CallId,
        expectedGeneration: Long,
        reason: CallRejectReason,
    ): IncomingCallLocalControlResult {
        requireActive()
        return assembly.runtime.rejectIncomingIfCurrent(callId, expectedGeneration, reason)
    }

    suspend fun hangupIfCurrent(
        callId: CallId,
        expectedGeneration: Long,
    ): CallCoordinatorEventResult {
        requireActive()
        return assembly.runtime.hangupIfCurrent(callId, expectedGeneration)
    }

    suspend fun resetTerminatedIfCurrent(
        callId: CallId,
        expectedGeneration: Long,
    ): CallCoordinatorEventResult {
        requireActive()
        return assembly.runtime.resetTerminatedIfCurrent(callId, expectedGeneration)
    }

    /**
     * Completes a begin-stage preparation under the platform mutex, then releases
     * terminal platform resources.
     */
    private suspend fun <T> CallPreparation<T>.completePreparation(
        requestedMediaMode: CallMediaMode?,
    ): T = completeLoadedPlatformOperation(
        platformMutex = platformMutex,
        load = {
            CompletePreparationOperation(
                preparation = this@completePreparation,
                owner = this@RavenCallRuntimeOwner,
                requestedMode = requestedMediaMode,
            )()
        },
        cancelPreparation = { CancelPreparation(this@completePreparation)() },
        cleanup = { releaseTerminalPlatform() },
    )

    /**
     * When no reason is given, the call is rejected as DECLINED.
     */
    suspend fun rejectIncoming(
        callId: CallId,
        reason: CallRejectReason = CallRejectReason.DECLINED,
    ): IncomingCallLocalControlResult {
        requireActive()
        return assembly.runtime.rejectIncoming(callId, reason)
    }

    suspend fun hangup(callId: CallId): CallCoordinatorEventResult {
        requireActive()
        return assembly.runtime.hangup(callId)
    }

    /**
     * Resets the runtime without checking a call id; resetTerminated below requires the expected
     * one.
     */
    suspend fun reset(): CallCoordinatorEventResult {
        requireActive()
        return assembly.runtime.reset()
    }

    suspend fun resetTerminated(expectedCallId: CallId): CallCoordinatorEventResult {
        requireActive()
        return assembly.runtime.resetTerminated(expectedCallId)
    }

    suspend fun shutdown() {
        // A caller inside the owner's job tree would end up waiting on itself at ownerJob.join, so
        // such a caller is refused.
        val caller = coroutineContext[Job]
        check(caller == null || !containsJob(ownerJob, caller)) { "CALL_OWNER_CANNOT_JOIN_OWN_WORKER" }
        // Runs in three stages: stop activation, release resources, then cancel and join owned
        // work.
        shutdownCallOwnedWork(
            ownerContext,
            { activation.stop() },
            {
                // A conference failure is held back so the mux, the assembly and the platform are
                // still shut down; it is rethrown at the end.
                var conferenceFailure: Throwable? = null
                try {
                    conference?.shutdown()
                } catch (failure: Throwable) {
                    conferenceFailure = failure
                }
                signalMux.close()
                platformMutex.withLock {
                    try {
                        // The assembly gets two attempts before its last failure is surfaced.
                        var shutdownFailure: Exception? = null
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
                        // The platform is closed on both the failure and the success path. The
                        // session fields are nulled in finally, even if the close throws.
                        try {
                            closePlatform()
                        } finally {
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
                // Rethrown only after the assembly and platform stages have completed.
                if (conferenceFailure != null) {
                    throw conferenceFailure
                }
            },
            {
                // The scope is cancelled first, then both workers and finally the whole owner job
                // are joined.
                scope.cancel()
                acknowledgements.cancelAndJoin()
                ingressPump.cancelAndJoin()
                ownerJob.join()
            }
        )
    }

    /**
     * Depth-first search of the job tree. For example, a grandchild of parent is found through its
     * child's children.
     */
    private fun containsJob(parent: Job, candidate: Job): Boolean {
        if (parent === candidate) {
            return true
        }
        return parent.children.any { containsJob(it, candidate) }
    }

    companion object {
        /**
         * Builds the owner on Dispatchers.IO through constructOwnedResourceOn, with shutdown given
         * as the owner's release action.
         */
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
            { resources: RuntimeConstructionResources ->
                createRavenCallRuntimeOwner(
                    resources = resources,
                    database = database,
                    protocolBackend = protocolBackend,
                    repository = repository,
                    localAddress = localAddress,
                    privacyControls = privacyControls,
                    incomingCallCoordinator = incomingCallCoordinator,
                    backendTransport = backendTransport,
                    incomingCallApi = incomingCallApi,
                    context = context,
                    callHistory = callHistory,
                    operations = operations,
                    conferenceService = conferenceService,
                    protocolMutex = protocolMutex,
                    directoryRepository = directoryRepository,
                )
            }
        )
    }
}
