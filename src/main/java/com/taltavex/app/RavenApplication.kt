/*
 * Owns the app's single Raven runtime and publishes its lifecycle (Loading, Ready, Failed) to both
 * Compose state and a StateFlow, always writing them together through publishRuntimeState.
 * Creation, replacement and authorization-retry swaps all run under runtimeMutex and go through
 * RuntimeReplacementCoordinator, which stops the old sync job before the new runtime is installed
 * and its sync started. Each installed runtime gets a fresh IncomingCallAlerts tracker and sync
 * job, and call surfaces, notifications and presence are reconciled against whichever runtime is
 * current, compared by identity. Resumed call screens decide foreground behaviour, and a top-level
 * helper drains paged inbound batches for push confirmation.
 */
package com.taltavex.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.work.Configuration
import com.taltavex.core.calls.CallControlSnapshot
import com.taltavex.core.calls.CallPhase
import com.taltavex.core.calls.IncomingCallLocalControlResult
import com.taltavex.core.messaging.InboundBatchResult
import com.taltavex.core.messaging.InboundEnvelopeResult
import com.taltavex.core.network.BackendEndpoint
import com.taltavex.core.security.BlackModeController
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class RavenApplication :
    Application(),
    Configuration.Provider,
    IncomingCallSurfaceHost {
    /**
     * Set only in publishRuntimeState, together with mutableRuntimeStates, so Compose readers and
     * flow readers see the same value; some methods read this one and others read runtimeStates.
     */
    internal val runtimeState: MutableState<RavenRuntimeState> = mutableStateOf(RavenRuntimeState.Loading)
    private val mutableRuntimeStates = MutableStateFlow<RavenRuntimeState>(RavenRuntimeState.Loading)
    internal val runtimeStates: StateFlow<RavenRuntimeState> = mutableRuntimeStates.asStateFlow()
    internal val blackMode: BlackModeController by lazy { RavenBlackModeSettings.get(this) }
    private val mutableCallUiRuntimes = MutableStateFlow<CallUiRuntimePort?>(null)
    internal val callUiRuntimes: StateFlow<CallUiRuntimePort?> = mutableCallUiRuntimes.asStateFlow()
    private var syncJob: Job? = null
    internal val incomingCallSurfaces = IncomingCallSurfaceLeaseRegistry()
    /**
     * Holds the last decline request by nonce, so repeated declines for the same nonce share one
     * in-flight result instead of rejecting twice.
     */
    private var surfaceDecline: Pair<String, Deferred<Boolean>>? = null
    override val incomingSurfaceLeases: StateFlow<IncomingCallSurfaceLease?>
        get() = incomingCallSurfaces.lease
    internal var incomingNotifications: IncomingCallAlerts? = null
    private var blackModeChange: Job? = null
    /**
     * SupervisorJob keeps one failing child from cancelling the other runtime jobs, and
     * Main.immediate keeps state writes and resumed-screen reads on the main thread.
     */
    internal val runtimeScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Serializes runtime creation and every replacement; replaceRuntimeLocked assumes its caller
     * already holds this lock.
     */
    private val runtimeMutex = Mutex()
    private val replacements = RuntimeReplacementCoordinator()
    /**
     * candidateFailure classifies a prepared candidate: still needing server authorization gives
     * STILL_REQUIRED, network not ready gives UNAVAILABLE, and null means the candidate may be
     * published; publishing runs NonCancellable so a started swap is not abandoned midway.
     */
    private val authorizationRecovery = RuntimeAuthorizationRecovery(
        scope = runtimeScope,
        current = { (runtimeState.value as? RavenRuntimeState.Ready)?.runtime },
        isRequired = RavenRuntime::requiresServerAuthorization,
        acquireRetirement = ::acquireRetirement,
        prepare = { it.prepareAuthorizationRetry(this) },
        candidateFailure = {
            when {
                it.requiresServerAuthorization -> RuntimeAuthorizationRetryResult.STILL_REQUIRED
                !it.networkReady -> RuntimeAuthorizationRetryResult.UNAVAILABLE
                else -> null
            }
        },
        publishIfCurrent = { expected, replacement, retirement ->
            withContext(NonCancellable + Dispatchers.Main.immediate) {
                replaceRuntimeIfCurrent(expected, retirement, replacement)
            }
        },
        close = { it.closeSafely() },
    )
    /**
     * Serializes syncMessages, so the startup sync, polling lane and push syncs never overlap.
     */
    private val messageIngressMutex = Mutex()
    /**
     * Guards call-surface reconciliation; internal so call handling outside this class can share
     * the same lock.
     */
    internal val callIngressMutex = Mutex()
    /**
     * Holds resumed MainActivity and RavenIncomingCallActivity instances; non-empty means a call
     * screen is in the foreground for alert policy and presence.
     */
    private val resumedCallScreens = mutableSetOf<Activity>()

    internal fun updateBlackMode(enabled: Boolean) {
        // While a change is still running, later requests wait for it and then apply in order, so
        // the last request wins.
        val previous = blackModeChange
        blackModeChange = runtimeScope.launch {
            previous?.join()
            // The setting is applied off the main thread; the join above keeps writes in request
            // order.
            withContext(Dispatchers.IO) { blackMode.setEnabled(enabled) }
        }
    }

    internal fun refreshBlackMode() {
        runtimeScope.launch {
            withContext(Dispatchers.IO) { blackMode.refresh() }
        }
    }

    override val workManagerConfiguration: Configuration
        get() =
            Configuration.Builder()
                .setMinimumLoggingLevel(Log.ERROR)
                .build()

    /**
     * The previous alerts tracker is closed first because startSync creates a new one per runtime;
     * for Loading or Failed, surfaces, host registry and call UI port are all bound to null. Side
     * state is updated before both state holders, so observers of the new state find matching
     * surfaces and port.
     */
    private fun publishRuntimeState(next: RavenRuntimeState) {
        incomingNotifications?.close()
        val ready = next as? RavenRuntimeState.Ready
        incomingCallSurfaces.bindRuntime(ready?.runtime)
        HostProcessRegistry.register(ready?.runtime)
        mutableCallUiRuntimes.value = ready?.runtime?.let(::RavenCallUiRuntimePort)
        runtimeState.value = next
        mutableRuntimeStates.value = next
    }

    internal fun retryServerAuthorization(expected: RavenRuntime): Deferred<RuntimeAuthorizationRetryResult> =
        authorizationRecovery.retry(expected)

    /**
     * Runs once per process: refreshes black mode, clears any leftover incoming-call notification,
     * creates notification channels, tracks call screens and reconciles push work; the runtime
     * itself is only created by ensureRuntime.
     */
    override fun onCreate() {
        super.onCreate()
        blackMode.refresh()
        RavenIncomingCallNotification.clear(this)
        RavenIncomingCallNotification.ensureChannel(this)
        RavenNotifications.ensureChannel(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                // Only call screens are added, but every pause below re-runs presentation and
                // presence refresh.
                if (activity is MainActivity || activity is RavenIncomingCallActivity) {
                    resumedCallScreens += activity
                    refreshIncomingCallPresentation()
                    refreshContactPresence()
                }
            }

            override fun onActivityPaused(activity: Activity) {
                resumedCallScreens -= activity
                // When the last call screen pauses, foreground ringing stops before the
                // presentation is reconciled again.
                if (resumedCallScreens.isEmpty()) incomingNotifications?.stopForegroundSound()
                refreshIncomingCallPresentation()
                refreshContactPresence()
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            // Removal here too keeps a destroyed activity from staying counted as resumed.
            override fun onActivityDestroyed(activity: Activity) {
                resumedCallScreens -= activity
            }
        })
        RavenPushWork.reconcile(this)
    }

    /**
     * Idempotent once Ready; from Loading or Failed it creates a new runtime under the mutex. With
     * no previous runtime there is nothing to quiesce, and a creation failure becomes Failed with
     * a failure code while cancellation propagates.
     */
    internal fun ensureRuntime() {
        runtimeScope.launch {
            runtimeMutex.withLock {
                try {
                    if (runtimeState.value is RavenRuntimeState.Ready) return@withLock
                    val runtime = RavenRuntime.create(this@RavenApplication)
                    replacements.replace(
                        current = null,
                        replacement = runtime.replacementTarget(),
                        quiesce = {},
                        clear = { publishRuntimeState(RavenRuntimeState.Loading) },
                        install = {
                            publishRuntimeState(RavenRuntimeState.Ready(runtime))
                            startSync(runtime)
                        },
                    )
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    publishRuntimeState(RavenRuntimeState.Failed(runtimeFailureCode(error)))
                }
            }
        }
    }

    /**
     * The replacement is owned by this call: if its authorization is stale it is closed and false
     * returned; NonCancellable keeps a caller's cancellation from interrupting the swap.
     */
    internal suspend fun replaceRuntime(replacement: RavenRuntime): Boolean =
        withContext(NonCancellable + Dispatchers.Main.immediate) {
            runtimeMutex.withLock {
                if (!replacement.authorizationIsCurrent()) {
                    replacement.closeSafely()
                    return@withLock false
                }
                replaceRuntimeLocked(replacement)
            }
        }

    /**
     * Succeeds only while expected is still the ready runtime, has no validated profile account
     * yet, and the replacement matches the configured backend base URL, account and device; any
     * rejected replacement is closed.
     */
    internal suspend fun activateLinkedDeviceRuntime(
        expected: RavenRuntime,
        replacement: RavenRuntime,
        accountId: String,
        deviceId: Int,
    ): Boolean = withContext(NonCancellable + Dispatchers.Main.immediate) {
        runtimeMutex.withLock {
            val current = (runtimeState.value as? RavenRuntimeState.Ready)?.runtime
            if (current !== expected ||
                expected.validatedProfileAccountId != null ||
                !replacement.matchesAuthenticatedProfile(
                    endpointUrl = BackendEndpoint.https(BuildConfig.RAVEN_BACKEND_URL).baseUrl,
                    accountId = accountId,
                    deviceId = deviceId,
                )
            ) {
                replacement.closeSafely()
                return@withLock false
            }
            if (!replacement.authorizationIsCurrent()) {
                replacement.closeSafely()
                return@withLock false
            }
            replaceRuntimeLocked(replacement)
        }
    }

    /**
     * Caller must hold runtimeMutex. Quiescing cancels and joins the previous sync job so the old
     * runtime stops syncing before the replacement is installed; any exception publishes Failed
     * and returns false.
     */
    private suspend fun replaceRuntimeLocked(replacement: RavenRuntime): Boolean {
        val previous = (runtimeState.value as? RavenRuntimeState.Ready)?.runtime
        try {
            replacements.replace(
                current = previous?.replacementTarget(),
                replacement = replacement.replacementTarget(),
                quiesce = {
                    syncJob?.cancelAndJoin()
                    syncJob = null
                },
                clear = { publishRuntimeState(RavenRuntimeState.Loading) },
                install = {
                    publishRuntimeState(RavenRuntimeState.Ready(replacement))
                    startSync(replacement)
                },
            )
            return true
        } catch (error: Exception) {
            publishRuntimeState(RavenRuntimeState.Failed(runtimeFailureCode(error)))
            return false
        }
    }

    /**
     * The alerts tracker only posts while this runtime is current and the active lease belongs to
     * it; otherwise post yields false. The push token is queued only when a push API exists and no
     * server authorization is needed.
     */
    private fun startSync(runtime: RavenRuntime) {
        val incomingNotification = IncomingCallAlerts(
            createRingtone = { AndroidIncomingCallRingtone(this) },
            post = { foregroundSound, fullScreen ->
                val surface = incomingSurfaceLeases.value
                isCurrentRuntime(runtime) &&
                    surface != null &&
                    surface.runtimeIdentity === runtime &&
                    RavenIncomingCallNotification.show(
                        context = this,
                        surface = surface,
                        foregroundSound = foregroundSound,
                        fullScreen = fullScreen,
                    )
            },
            clearNotification = { RavenIncomingCallNotification.clear(this) },
        ).also { incomingNotifications = it }
        if (runtime.pushEndpointApi != null && !runtime.requiresServerAuthorization) {
            RavenPushWork.enqueueToken(this)
        }
        // Order inside the job: one message sync, then a call-surface reconciliation under
        // callIngressMutex, then the long-running sync body.
        syncJob = runtimeScope.launch {
            syncMessages(runtime)
            callIngressMutex.withLock {
                val call = runtime.actualCallControlSnapshot()
                reconcileIncomingSurface(runtime, call, incomingNotification)
            }
            startSyncBody(runtime, incomingNotification)
        }
    }

    /**
     * Returns the batch result from the helper; notify shows a message notification per
     * conversation with its new-message count.
     */
    private suspend fun syncMessages(runtime: RavenRuntime): InboundBatchResult? =
        messageIngressMutex.withLock {
            syncMessagesAndNotifyLocalUnread(
                summaries = { runtime.chatRepository.conversations.value },
                sync = { runtime.syncIncoming() },
                notify = { conversation, count ->
                    RavenNotifications.showIncomingMessage(
                        context = this@RavenApplication,
                        conversationId = conversation.conversationId,
                        senderName = conversation.peerDisplayName,
                        newMessageCount = count,
                    )
                },
            )
        }

    internal suspend fun syncFromPush(runtime: RavenRuntime): Boolean =
        withContext(Dispatchers.Main.immediate) {
            // Syncs only for the current, authorized runtime. Messages and calls run in parallel,
            // and the result is the call reconciliation outcome. A message sync failure cancels
            // the call reconciliation and propagates. Receipts queued by the synced messages (and
            // by reading) are sent once the messages are in.
            val current = runtimeState.value as? RavenRuntimeState.Ready
            // Short-circuits to false without syncing when the runtime is stale or still needs
            // authorization.
            current?.runtime === runtime &&
                !runtime.requiresServerAuthorization &&
                coroutineScope {
                    val messages = async { syncMessages(runtime) }
                    val calls = async { syncFromPushCalls(runtime, this@RavenApplication) }
                    messages.await()
                    runDrainMessageReceipts(runtime)
                    calls.await()
                }
        }

    /**
     * The helper gets a live call snapshot source and an authority check that fails once this
     * runtime is replaced.
     */
    internal suspend fun awaitIncomingCallWorkHandoff(runtime: RavenRuntime): Boolean =
        withContext(Dispatchers.Main.immediate) {
            awaitIncomingRingingHandoff(
                call = { runtime.actualCallControlSnapshot() },
                authority = { isCurrentRuntime(runtime) },
            )
        }

    /**
     * Identity comparison: an equal but different runtime object is not current.
     */
    private fun isCurrentRuntime(runtime: RavenRuntime): Boolean =
        (runtimeStates.value as? RavenRuntimeState.Ready)?.runtime === runtime

    /**
     * Currency is checked before and after the suspending snapshot, since the runtime can be
     * replaced while it runs; returns true even when no tracker exists.
     */
    internal suspend fun reconcilePushCallNotification(runtime: RavenRuntime): Boolean {
        if (!isCurrentRuntime(runtime)) return false
        val call = runtime.actualCallControlSnapshot()
        if (!isCurrentRuntime(runtime)) return false
        incomingNotifications?.let { tracker ->
            reconcileIncomingSurface(runtime, call, tracker)
        }
        return true
    }

    private fun refreshIncomingCallPresentation() {
        // The runtime is captured now; a replacement before the launched work runs makes
        // reconciliation return false.
        val runtime = (runtimeStates.value as? RavenRuntimeState.Ready)?.runtime ?: return
        runtimeScope.launch {
            try {
                reconcilePushCallNotification(runtime)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // The call state could not be reconciled, so stop ringing in the foreground.
                if (isCurrentRuntime(runtime)) incomingNotifications?.stopForegroundSound()
            }
        }
    }

    private fun refreshContactPresence() {
        // Presence failures are dropped silently; the foreground flag is read when the sync
        // starts.
        val runtime = (runtimeStates.value as? RavenRuntimeState.Ready)?.runtime ?: return
        runtimeScope.launch {
            try {
                if (isCurrentRuntime(runtime)) {
                    runtime.syncContactPresence(foreground = resumedCallScreens.isNotEmpty())
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
        }
    }

    /**
     * No surface yields an all-off policy so the tracker stops alerting; a surface uses the app's
     * alert policy, with the nonce identifying which call the alerts belong to.
     */
    internal fun reconcileIncomingSurface(
        runtime: RavenRuntime,
        call: CallControlSnapshot?,
        tracker: IncomingCallAlerts,
    ) {
        if (!isCurrentRuntime(runtime)) return
        val surface = incomingCallSurfaces.reconcile(runtime, call)
        tracker.reconcile(
            nonce = surface?.nonce,
            foreground = resumedCallScreens.isNotEmpty(),
            policy = if (surface == null) IncomingCallAlertPolicy(false, false, null) else incomingCallAlertPolicy(this),
        )
    }

    /**
     * Returns the lease only if the nonce resolves, the lease belongs to the current runtime, the
     * snapshot read succeeds, and after that suspend the runtime is still current and the lease
     * still matches the call; any snapshot error yields null.
     */
    override suspend fun resolveIncomingSurface(nonce: String): IncomingCallSurfaceLease? =
        withContext(Dispatchers.Main.immediate) {
            val lease = incomingCallSurfaces.resolve(nonce) ?: return@withContext null
            val current = runtimeStates.value as? RavenRuntimeState.Ready ?: return@withContext null
            if (lease.runtimeIdentity !== current.runtime) return@withContext null
            val call = try {
                current.runtime.actualCallControlSnapshot()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                return@withContext null
            }
            lease.takeIf {
                isCurrentRuntime(current.runtime) &&
                    incomingCallSurfaces.matches(it, current.runtime, call)
            }
        }

    /**
     * Two declines for nonce "a" before the first completes return the same Deferred and reject
     * once; a completed request or a different nonce starts a new one. The result is true only
     * when the reject reports Applied.
     */
    override fun declineIncomingSurface(nonce: String): Deferred<Boolean> {
        surfaceDecline?.let { (candidate, result) ->
            if (candidate == nonce && !result.isCompleted) return result
            surfaceDecline = null
        }
        val result = runtimeScope.async {
            val lease = resolveIncomingSurface(nonce) ?: return@async false
            val current = runtimeStates.value as? RavenRuntimeState.Ready ?: return@async false
            if (current.runtime !== lease.runtimeIdentity) return@async false
            try {
                current.runtime.rejectIncomingCallIfCurrent(lease.callId, lease.callGeneration) is
                    IncomingCallLocalControlResult.Applied
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                false
            }
        }
        surfaceDecline = nonce to result
        return result
    }

    // Swaps in the replacement only while the expected runtime is still the ready one
    // and the retirement is still current.
    internal suspend fun replaceRuntimeIfCurrent(
        expected: RavenRuntime,
        retirement: RuntimeAuthorizationRetirement,
        replacement: RavenRuntime,
    ): Boolean =
        runtimeMutex.withLock {
            // Stale expected runtime or a superseded retirement rejects the swap before the retry
            // is committed.
            val ready = runtimeState.value as? RavenRuntimeState.Ready ?: return@withLock false
            if (ready.runtime !== expected || !retirement.isCurrent()) return@withLock false
            // The retry must commit against expected before the replacement can be installed.
            if (!replacement.commitAuthorizationRetry(expected)) return@withLock false
            replaceRuntimeLocked(replacement)
        }

    /**
     * Rejects, and closes the replacement, when current is no longer ready, when the swap would
     * clear a server-authorization requirement, or when the replacement's authorization is stale.
     */
    internal suspend fun replaceRuntimeIfCurrent(
        current: RavenRuntime,
        replacement: RavenRuntime,
    ) {
        runtimeMutex.withLock {
            val ready = runtimeState.value as? RavenRuntimeState.Ready
            if (
                ready?.runtime !== current ||
                (current.requiresServerAuthorization && !replacement.requiresServerAuthorization) ||
                !replacement.authorizationIsCurrent()
            ) {
                replacement.closeSafely()
                return
            }
            replaceRuntimeLocked(replacement)
        }
    }

    /**
     * Same reconciliation as a push notification; true means the runtime was current at both
     * checks.
     */
    internal suspend fun reconcileHandoff(runtime: RavenRuntime): Boolean {
        return reconcilePushCallNotification(runtime)
    }

    /**
     * The flag is re-read after the phase lookup, so a runtime replaced during it reports false
     * with the phase that was read.
     */
    internal suspend fun currentIncomingCallWorkSnapshot(runtime: RavenRuntime): IncomingCallWorkSnapshot {
        val current = isCurrentRuntime(runtime)
        if (!current) return IncomingCallWorkSnapshot(false, null)
        val phase = runtime.currentCallState()?.phase
        return IncomingCallWorkSnapshot(isCurrentRuntime(runtime), phase)
    }

    /**
     * A close failure becomes Failed only while that runtime is still the ready one; for a retired
     * runtime it is ignored.
     */
    private suspend fun closeRuntimeOrFail(runtime: RavenRuntime) {
        try {
            runtime.closeSafely()
        } catch (error: Exception) {
            val ready = runtimeState.value as? RavenRuntimeState.Ready
            if (ready?.runtime === runtime) {
                publishRuntimeState(RavenRuntimeState.Failed(runtimeFailureCode(error)))
            }
        }
    }

    /**
     * On the way out of a runtime's sync: its ephemeral media leases end, then the runtime closes.
     */
    internal suspend fun cleanupRuntime(runtime: RavenRuntime) {
        // coroutineScope returns only after everything the lambda starts has finished, so the
        // runtime closes afterwards.
        coroutineScope(EphemeralMediaCloseLambda(runtime))
        closeRuntimeOrFail(runtime)
    }

    internal suspend fun runContactPresenceSync(runtime: RavenRuntime) {
        runtime.syncContactPresence(resumedCallScreens.isNotEmpty())
    }

    internal suspend fun runPollingLane(runtime: RavenRuntime) {
        runRuntimePollingLane(
            runtime.authorizationState,
            true,
            {
                // A conference counts as active without reading the call snapshot; otherwise only
                // an ACTIVE phase does, giving 1000 ms instead of 5000 ms.
                val active = if (runtime.conferenceInProgress) {
                    true
                } else {
                    runtime.actualCallControlSnapshot()?.state?.phase == CallPhase.ACTIVE
                }
                // Poll more often while a call is active.
                delay(if (active) 1000L else 5000L)
            },
            { syncMessages(runtime) },
        )
    }

    /**
     * Same wrapper form as the other steps.
     */
    private suspend fun runDrainMessageReceipts(runtime: RavenRuntime) {
        runtime.drainMessageReceipts()
    }

    /**
     * Wraps the runtime retry, like the other steps.
     */
    private suspend fun runRetryPendingOutgoing(runtime: RavenRuntime) {
        runtime.retryPendingOutgoing()
    }
}

/**
 * Drains pages until none remain pending. A non-Processed or null result, or a fetch failure,
 * returns false at once; otherwise the result is whether every page was fully acknowledged. Page 1
 * all acknowledged with more pending, then page 2 with one unavailable envelope and none pending,
 * returns false.
 */
suspend fun drainIncomingMessagesFromPush(
    sync: suspend () -> InboundBatchResult?,
): Boolean {
    // Only ever moves from true to false, so one bad page leaves the whole push unconfirmed.
    var confirmable = true
    while (true) {
        val result = sync() as? InboundBatchResult.Processed ?: return false
        if (result.fetchFailure != null) return false
        // Unavailable envelopes, or any envelope that was not acknowledged, leave the push
        // unconfirmed while the remaining pages are still drained.
        if (result.unavailable.isNotEmpty()) {
            confirmable = false
        } else if (result.envelopes.any { it !is InboundEnvelopeResult.Acknowledged }) {
            confirmable = false
        }
        if (!result.hasMorePending) return confirmable
    }
}
