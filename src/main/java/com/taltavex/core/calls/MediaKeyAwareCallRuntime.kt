/*
 * Wraps a call coordinator delegate with one coroutine mutex and a per-call media-key context made
 * of keyCallId, mediaKeys and transportConnectedPending. Signaling events and local controls are
 * forwarded to the delegate, and the key runtime is built, selected and torn down in step with the
 * resulting call state. Multi-step operations go begin, then load and prepare, then complete: the
 * delegate's plan is fetched under the lock, the lock is released, and it is taken again around
 * the local preparation, where the key context is built or checked. Completion hooks then retake
 * the lock to drop the context if the call ended meanwhile. Any state whose phase is TERMINATED or
 * IDLE clears the context, and key failures are driven to a terminal state through
 * securityChanged. A transport-connected event that arrives before the frame key is installed is
 * held back and replayed once a remote answer or media key makes the key available.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

public class MediaKeyAwareCallRuntime(
    private val delegate: MediaKeyCallRuntimeDelegate,
    private val localAddress: MessagingDeviceAddress,
    private val mediaKeyInstaller: CallMediaKeyInstaller,
    private val selectedRemoteDevice: MessagingDeviceAddress? = null,
    private val callAdmissionCurrent: () -> Boolean = { true },
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime, CallMediaKeyRuntime {
    // Call id the current mediaKeys runtime belongs to; handlers compare it with the incoming
    // callId and treat a mismatch exactly like a missing context.
    private var keyCallId: CallId? = null
    // Key runtime owned by this object; it is replaced or dropped only through
    // clearKeyContextLocked, which also closes it.
    private var mediaKeys: SelectedDeviceMediaKeyRuntime? = null
    // Set when the transport connected before the frame key was installed;
    // flushPendingTransportIfReadyLocked replays the delegate transition later and resets it.
    private var transportConnectedPending: Boolean = false
    // Guards the three fields above and serializes every delegate call; Mutex is not reentrant, so
    // helpers ending in Locked assume the caller already holds it and must never lock it again.
    private val mutex: Mutex = Mutex()

    // Even read-only pass-throughs take the lock, so they never observe the delegate in the middle
    // of another locked update.
    override suspend fun currentState(): CallState = mutex.withLock {
        delegate.currentState()
    }

    override suspend fun terminalControlBinding(): CallTerminalControlBinding? = mutex.withLock {
        delegate.terminalControlBinding()
    }

    override suspend fun terminalCommitPending(sender: MessagingDeviceAddress, callId: CallId): Boolean =
        mutex.withLock {
            delegate.terminalCommitPending(sender, callId)
        }

    override suspend fun retryPendingTerminalDisposition(
        sender: MessagingDeviceAddress,
        callId: CallId,
    ): CallCoordinatorEventResult? = mutex.withLock {
        delegate.retryPendingTerminalDisposition(sender, callId)
    }

    // Runs the whole outgoing start in one go: prepare under the locks, then complete.
    public suspend fun startOutgoing(
        peerAccountId: String,
        mediaMode: CallMediaMode,
    ): OutgoingCallStartResult =
        prepareStartOutgoing(peerAccountId, mediaMode).complete()

    suspend fun prepareStartOutgoing(
        peerAccountId: String,
        mediaMode: CallMediaMode
    ): PreparedCallOperation<OutgoingCallStartResult> = beginStartOutgoing(peerAccountId, mediaMode).load().prepare()

    suspend fun beginStartOutgoing(
        peerAccountId: String,
        mediaMode: CallMediaMode
    ): CallPreparation<OutgoingCallStartResult> {
        // The delegate's plan is fetched under a short lock that is released before the
        // preparation step runs.
        val plan = mutex.withLock {
            delegate.beginStartOutgoing(peerAccountId, mediaMode)
        }
        return plan.aroundLocalPreparation { prepare ->
            mutex.withLock {
                val prepared = prepare()
                // Only a Started result gets a key context; any other result is passed back,
                // clearing a stale context first if the delegate is IDLE.
                val localResult = initializeOutgoingPreparedLocked(prepared.localResult)
                // A start that succeeded before local initialization failed is cancelled and reported as the failure.
                if (localResult is OutgoingCallStartResult.Failed && prepared.localResult is OutgoingCallStartResult.Started) {
                    prepared.cancel()
                    PreparedCallOperation(localResult)
                } else {
                    // After completion the context is checked again under a new lock, so a call
                    // that ended in between loses its keys.
                    prepared.afterCompletion(::refreshPreparedContext)
                }
            }
        }
    }

    internal suspend fun pendingPreparationSnapshot(): CallState? = mutex.withLock {
        delegate.pendingPreparationSnapshot()
    }

    internal suspend fun shutdownPreparations() = mutex.withLock {
        delegate.shutdownPreparations()
        // Stopping the preparations can leave the delegate terminal or idle, and in that case the
        // key context goes too.
        clearIfTerminalLocked(delegate.currentState())
    }

    private suspend fun initializeOutgoingPreparedLocked(
        result: OutgoingCallStartResult,
    ): OutgoingCallStartResult {
        if (result !is OutgoingCallStartResult.Started) {
            // A failed or rejected start that left the delegate IDLE must not keep keys from an
            // earlier call.
            if (delegate.currentState().phase == CallPhase.IDLE) {
                clearKeyContextLocked()
            }
            return result
        }
        val state = result.state
        val callId = state.callId
        val peerAccountId = state.peerAccountId
        // The key runtime is bound to the call id, and each responder address is built from the
        // peer account id, so neither may be null.
        if (callId == null || peerAccountId == null) {
            return failOutgoingKeyContext(
                callId = callId,
                code = "CALL_MEDIA_KEY_CONTEXT_MISSING",
                fallbackState = state,
            )
        }
        // Duplicates are dropped and ids sorted; for example, ids 3, 1 and 3 become two addresses
        // for the peer account, device 1 then device 3, whatever the input order.
        val recipients = result.recipientDeviceIds
            .distinct()
            .sorted()
            .map { deviceId ->
                MessagingDeviceAddress(accountId = peerAccountId, deviceId = deviceId)
            }
        if (recipients.isEmpty()) {
            return failOutgoingKeyContext(
                callId = callId,
                code = "CALL_MEDIA_KEY_NO_PEER_DEVICES",
                fallbackState = state,
            )
        }

        try {
            // Any previous context is closed before the new runtime is built, so at most one
            // runtime is ever held.
            clearKeyContextLocked()
            mediaKeys = SelectedDeviceMediaKeyRuntime.outgoing(
                callId = callId,
                localAddress = localAddress,
                responderDevices = recipients,
                installer = mediaKeyInstaller,
            )
            // A device pinned at construction must belong to the peer account and be one of the
            // recipients; error throws IllegalStateException, which the catch below turns into a
            // failed start.
            selectedRemoteDevice?.let { selected ->
                if (
                    selected.accountId != peerAccountId ||
                    selected !in recipients
                ) {
                    error("CALL_SELECTED_DEVICE_SCOPE_MISMATCH")
                }
                val selection = checkNotNull(mediaKeys)
                    .selectRemoteDevice(selected)
                if (selection !is SelectedMediaKeyDeviceResult.Selected) {
                    error("CALL_MEDIA_KEY_SELECTION_FAILED")
                }
            }
            // keyCallId is set only after the runtime exists and any pinned selection succeeded,
            // so other handlers see the context only once it is complete.
            keyCallId = callId
            transportConnectedPending = false
            return result
        } catch (throwable: Exception) {
            // Every exception here, including the two error calls above, ends as a non-retryable
            // Failed after the call is moved to a terminal state.
            return failOutgoingKeyContext(
                callId = callId,
                code = "CALL_MEDIA_KEY_CONTEXT_FAILED",
                fallbackState = state,
            )
        }
    }

    /*
     * Remote-offer flow: accepting an incoming offer, preparing it under a lock, and
     * completing it.
     */
    override suspend fun onRemoteOffer(
        sender: MessagingDeviceAddress,
        callId: CallId,
        mediaMode: CallMediaMode,
        sessionDescription: String,
    ): IncomingCallOfferResult = beginRemoteOffer(sender, callId, mediaMode, sessionDescription).load().prepare().complete()

    // The incoming offer follows the same split: the plan is fetched under one lock, then the
    // local step runs under a second one.
    suspend fun beginRemoteOffer(
        sender: MessagingDeviceAddress,
        callId: CallId,
        mediaMode: CallMediaMode,
        sessionDescription: String,
    ): CallPreparation<IncomingCallOfferResult> {
        val plan =
            mutex.withLock {
                delegate.beginRemoteOffer(
                    sender = sender,
                    callId = callId,
                    mediaMode = mediaMode,
                    sessionDescription = sessionDescription,
                )
            }
        // The local preparation and the offer bookkeeping run under the runtime lock.
        return plan.aroundLocalPreparation { prepare ->
            mutex.withLock {
                val localPreparation = prepare()
                val localResult = localPreparation.localResult
                // A key context is created only when the delegate left the call ringing.
                val result = finishIncomingOfferLocked(sender, callId, localResult)
                // The refresh takes the mutex itself, after this lock is released, because Mutex is
                // not reentrant.
                PreparedCallOperation(
                    result,
                    {
                        // Completing runs the delegate's completion but returns the result fixed
                        // under the lock, not the value the completion step produces.
                        localPreparation.complete()
                        result
                    },
                    { localPreparation.cancel() },
                ).afterCompletion { refreshPreparedContext() }
            }
        }
    }

    // The incoming runtime is bound to the offer's sender as the caller device, unlike the
    // outgoing one, which lists every responder device of the peer.
    private suspend fun finishIncomingOfferLocked(
        sender: MessagingDeviceAddress,
        callId: CallId,
        result: IncomingCallOfferResult,
    ): IncomingCallOfferResult {
        if (result !is IncomingCallOfferResult.Ringing) {
            return result
        }
        return try {
            // Replaces whatever context an earlier call left before building the new runtime.
            clearKeyContextLocked()
            mediaKeys = SelectedDeviceMediaKeyRuntime.incoming(
                callId = callId,
                localAddress = localAddress,
                callerDevice = sender,
                installer = mediaKeyInstaller,
            )
            keyCallId = callId
            transportConnectedPending = false
            result
        } catch (e: Exception) {
            // Report the security failure and drop any partially built key context.
            val terminal = state(delegate.securityChanged(callId))
            clearKeyContextLocked()
            // A permanent rejection whose state is whatever securityChanged produced, so the offer
            // is not retried with a broken key setup.
            IncomingCallOfferResult.Rejected(
                code = "CALL_MEDIA_KEY_CONTEXT_FAILED",
                permanent = true,
                state = terminal,
            )
        }
    }

    suspend fun localMediaKeyAdvertisement(callId: CallId): LocalMediaKeyAdvertisementResult =
        mutex.withLock {
            // An advertisement is given only for the call that owns the current context; any other
            // call id gets CONTEXT_MISSING.
            val runtime = mediaKeys
            if (keyCallId != callId || runtime == null) {
                return@withLock LocalMediaKeyAdvertisementResult.Rejected("CALL_MEDIA_KEY_CONTEXT_MISSING")
            }
            try {
                // checkNotNull turns a null advertisement into an exception, so it is reported as
                // ADVERTISEMENT_FAILED like a throwing runtime.
                LocalMediaKeyAdvertisementResult.Ready(
                    checkNotNull(runtime.localAdvertisement()),
                )
            } catch (e: Exception) {
                LocalMediaKeyAdvertisementResult.Rejected("CALL_MEDIA_KEY_ADVERTISEMENT_FAILED")
            }
        }

    suspend fun notifyIncomingRinging(callId: CallId): IncomingCallLocalControlResult =
        prepareNotifyIncomingRinging(callId).complete()

    suspend fun prepareNotifyIncomingRinging(
        callId: CallId,
    ): PreparedCallOperation<IncomingCallLocalControlResult> = mutex.withLock {
        // Unlike the begin-style operations, the whole preparation happens under a single lock,
        // with no separate local step.
        val prepared = delegate.prepareNotifyIncomingRinging(callId)
        val localState = state(prepared.localResult)
        // A ringing notice the delegate answers with a terminal or idle state drops the key
        // context right away.
        clearIfTerminalLocked(localState)
        prepared.afterCompletion {
            refreshPreparedContext()
        }
    }

    // Accepts in one go by preparing, then completing.
    suspend fun acceptIncoming(callId: CallId): IncomingCallLocalControlResult =
        prepareAcceptIncoming(callId).complete()

    public suspend fun prepareAcceptIncoming(callId: CallId): PreparedCallOperation<IncomingCallLocalControlResult> {
        return beginAcceptIncoming(callId).load().prepare()
    }

    // The plan is fetched under the lock; the lock is released and taken again
    // around the local preparation step.
    public suspend fun beginAcceptIncoming(
        callId: CallId,
    ): CallPreparation<IncomingCallLocalControlResult> {
        val plan = mutex.withLock {
            delegate.beginAcceptIncoming(callId)
        }
        return plan.aroundLocalPreparation { prepare ->
            mutex.withLock {
                val prepared = prepare()
                val result = prepared.localResult
                // Accepting leaves the context alone unless the local result is already terminal
                // or idle.
                clearIfTerminalLocked(state(result))
                prepared.afterCompletion {
                    refreshPreparedContext()
                }
            }
        }
    }

    public suspend fun rejectIncoming(
        callId: CallId,
        reason: CallRejectReason = CallRejectReason.DECLINED,
    ): IncomingCallLocalControlResult = prepareRejectIncoming(callId, reason).complete()

    public suspend fun prepareRejectIncoming(
        callId: CallId,
        reason: CallRejectReason = CallRejectReason.DECLINED,
    ): PreparedCallOperation<IncomingCallLocalControlResult> = withContext(NonCancellable) {
        // NonCancellable lets the lock acquisition, the delegate rejection and the clearing all
        // run even when the caller is already cancelled.
        mutex.withLock {
            val prepared = delegate.prepareRejectIncoming(callId, reason)
            val result = prepared.localResult
            clearIfTerminalLocked(state(result))
            prepared.afterCompletion {
                refreshPreparedContext()
            }
        }
    }

    // Coroutine-locked handlers for refreshing the prepared context and for the
    // remote ringing and answer events, each of which clears a terminal call state.
    suspend fun refreshPreparedContext() {
        // Takes its own lock, so it may run only from completion hooks or other code that does not
        // hold the mutex.
        mutex.withLock {
            clearIfTerminalLocked(delegate.currentState())
        }
    }
    
    override suspend fun onRemoteRinging(callId: CallId): CallCoordinatorEventResult = mutex.withLock {
        // The sender-less and sender-aware ringing handlers differ only in the delegate overload
        // they call; both clear on a terminal result.
        delegate.onRemoteRinging(callId).also { result -> clearIfTerminalLocked(result.state()) }
    }
    
    override suspend fun onRemoteRinging(
        sender: MessagingDeviceAddress,
        callId: CallId,
    ): CallCoordinatorEventResult = mutex.withLock {
        delegate.onRemoteRinging(sender, callId).also { result -> clearIfTerminalLocked(result.state()) }
    }
    
    override suspend fun onRemoteAnswer(callId: CallId, sessionDescription: String): CallCoordinatorEventResult = mutex.withLock {
        // A call with a selected media key needs the sender, so the sender-less answer is rejected as is.
        if (keyCallId?.equals(callId) == true && mediaKeys != null) {
            return@withLock rejectEventLocked("CALL_RUNTIME_SENDER_REQUIRED")
        }
        // Calls that have no key context, or whose context belongs to another call, fall through
        // to the delegate.
        delegate.onRemoteAnswer(callId, sessionDescription).also { clearIfTerminalLocked(it.state()) }
    }

    override suspend fun onRemoteAnswer(
        sender: MessagingDeviceAddress,
        callId: CallId,
        sessionDescription: String,
    ): CallCoordinatorEventResult = prepareRemoteAnswer(sender, callId, sessionDescription).complete()

    // Prepares the sender-aware answer without completing it, so the caller decides when it takes
    // effect.
    suspend fun prepareRemoteAnswer(
        sender: MessagingDeviceAddress,
        callId: CallId,
        sessionDescription: String,
    ): PreparedCallOperation<CallCoordinatorEventResult> = beginRemoteAnswer(sender, callId, sessionDescription).load().prepare()

    suspend fun beginRemoteAnswer(
        sender: MessagingDeviceAddress,
        callId: CallId,
        sessionDescription: String,
    ): CallPreparation<CallCoordinatorEventResult> {
        // Only the plan fetch is locked here; the lock is dropped before the local preparation is
        // entered.
        val plan = mutex.withLock { delegate.beginRemoteAnswer(sender, callId, sessionDescription) }
        // The local preparation runs under the lock again, and its result is replaced by the selected answer result.
        return plan.aroundLocalPreparation {
            mutex.withLock {
                val prepared = it()
                // The local result is replaced by the outcome of admission, context and device
                // checks.
                val local = selectPreparedRemoteAnswerLocked(sender, callId, prepared.localResult)
                PreparedCallOperation(
                    local,
                    {
                        // The delegate completion always runs, even when the local step rejected
                        // the answer and may already have ended the call.
                        val result = prepared.complete()
                        // A local rejection wins over the completed operation's result.
                        if (local is CallCoordinatorEventResult.Rejected) local else result
                    },
                    { prepared.cancel() },
                ).afterCompletion {
                    refreshPreparedContext()
                }
            }
        }
    }

    override suspend fun onRemoteReject(callId: CallId): CallCoordinatorEventResult = mutex.withLock {
        delegate.onRemoteReject(callId).also { clearIfTerminalLocked(it.state()) }
    }

    override suspend fun onRemoteReject(
        sender: MessagingDeviceAddress,
        callId: CallId,
    ): CallCoordinatorEventResult = mutex.withLock {
        delegate.onRemoteReject(sender, callId).also { clearIfTerminalLocked(it.state()) }
    }

    private suspend fun selectPreparedRemoteAnswerLocked(
        sender: MessagingDeviceAddress,
        callId: CallId,
        result: CallCoordinatorEventResult,
    ): CallCoordinatorEventResult {
        // An admission check that throws counts as revoked admission.
        if (runCatching { callAdmissionCurrent() }.getOrDefault(false).not()) {
            return terminateForKeyFailureLocked(callId, "CALL_ADMISSION_REVOKED")
        }
        // A delegate rejection is returned as is and clears the context only if its state is
        // terminal or idle; admission is checked before it.
        if (result is CallCoordinatorEventResult.Rejected) {
            clearIfTerminalLocked(result.state)
            return result
        }
        val runtime = mediaKeys
        val keyCallId = keyCallId
        // A missing or foreign key context ends the call, because an answer cannot be keyed
        // without it.
        if (keyCallId == null || keyCallId != callId || runtime == null) {
            return terminateForKeyFailureLocked(callId, "CALL_MEDIA_KEY_CONTEXT_MISSING")
        }
        // Selecting the answering device may make the frame key available, so a deferred transport
        // event is replayed; a rejection from that replay replaces the answer result.
        return when (val selected = runtime.selectRemoteDevice(sender)) {
            is SelectedMediaKeyDeviceResult.Selected -> flushPendingTransportIfReadyLocked(callId) ?: result
            is SelectedMediaKeyDeviceResult.Rejected -> terminateForKeyFailureLocked(callId, selected.code)
            is SelectedMediaKeyDeviceResult.Failed -> terminateForKeyFailureLocked(callId, selected.code)
        }
    }

    override suspend fun onRemoteHangup(callId: CallId): CallCoordinatorEventResult =
        mutex.withLock {
            // Hangup handlers forward to the delegate and clear the keys when the call reaches a
            // terminal or idle state.
            delegate.onRemoteHangup(callId).also { result -> clearIfTerminalLocked(result.state()) }
        }

    override suspend fun onRemoteHangup(
        sender: MessagingDeviceAddress,
        callId: CallId,
    ): CallCoordinatorEventResult =
        mutex.withLock {
            delegate.onRemoteHangup(sender, callId).also { result -> clearIfTerminalLocked(result.state()) }
        }

    override suspend fun onRemoteIceCandidate(
        sender: MessagingDeviceAddress,
        callId: CallId,
        candidate: CallSignalBody.IceCandidate,
    ): CallIceRuntimeResult = mutex.withLock { delegate.onRemoteIceCandidate(sender, callId, candidate) }

    override suspend fun onLocalIceCandidate(
        callId: CallId,
        candidate: CallSignalBody.IceCandidate,
    ): CallIceRuntimeResult {
        // Prepares and then completes at once; the refresh hook added during preparation runs
        // after the lock is released.
        val operation = prepareLocalIceCandidate(callId, candidate)
        return operation.complete()
    }

    // The operation is prepared under the lock; the prepared context is refreshed once it completes.
    suspend fun prepareLocalIceCandidate(
        callId: CallId,
        candidate: CallSignalBody.IceCandidate,
    ): PreparedCallOperation<CallIceRuntimeResult> =
        mutex.withLock {
            delegate.prepareLocalIceCandidate(callId, candidate).afterCompletion { refreshPreparedContext() }
        }

    // Remote media key handling: takes the call lock, checks admission and call context, runs the
    // selected device's media key step, and then flushes or terminates the call depending on the result.
    override suspend fun onRemoteMediaKey(sender: MessagingDeviceAddress, callId: CallId, ephemeralPublicKey: ByteArray): CallMediaKeyRuntimeResult = mutex.withLock {
        // A failing admission check counts as revoked.
        if (!runCatching { callAdmissionCurrent() }.getOrDefault(false)) {
            // Revoked admission rejects the key without ending the call, unlike the remote-answer
            // path.
            return@withLock CallMediaKeyRuntimeResult.Rejected("CALL_ADMISSION_REVOKED")
        }
        val runtime = mediaKeys
        if (keyCallId != callId || runtime == null) {
            // A key for another call or with no context is rejected, and the current call is left
            // untouched.
            return@withLock CallMediaKeyRuntimeResult.Rejected("CALL_MEDIA_KEY_CONTEXT_MISSING")
        }
        // The previously selected device is captured first, so a failure ends the call only when
        // it comes from the device whose key is in use.
        val oldSelected = runtime.selectedRemoteDevice()
        val result = try {
            runtime.onRemoteMediaKey(sender, callId, ephemeralPublicKey)
        } catch (failure: CancellationException) {
            // Cancellation is rethrown so it propagates and withLock still releases the mutex.
            throw failure
        } catch (failure: Exception) {
            // Any other exception from the runtime becomes a plain rejection, which is never in
            // the fatal code set and so never ends the call.
            CallMediaKeyRuntimeResult.Rejected("CALL_MEDIA_KEY_RUNTIME_FAILED")
        }
        when (result) {
            CallMediaKeyRuntimeResult.Applied ->
                flushPendingTransportIfReadyLocked(callId)?.let {
                    CallMediaKeyRuntimeResult.Failed(it.code, retryable = false)
                } ?: CallMediaKeyRuntimeResult.Applied
            is CallMediaKeyRuntimeResult.Failed ->
                result.also {
                    // The call ends only for a non-retryable failure from the selected device; the
                    // Rejected produced by the teardown is discarded, so the caller still gets the
                    // runtime's Failed.
                    if (!it.retryable && oldSelected == sender) {
                        terminateForKeyFailureLocked(callId, it.code)
                    }
                }
            is CallMediaKeyRuntimeResult.Rejected ->
                result.also {
                    // For example, CALL_MEDIA_KEY_CONFLICT from the selected device ends the call,
                    // while the same code from any other device is only returned.
                    if (oldSelected == sender && isFatalSelectedKeyCode(it.code)) {
                        terminateForKeyFailureLocked(callId, it.code)
                    }
                }
        }
    }

    suspend fun onTransportConnected(callId: CallId): CallCoordinatorEventResult = mutex.withLock {
        val runtime = mediaKeys
        val currentKeyCallId = this.keyCallId
        if (
            currentKeyCallId == null ||
            currentKeyCallId != callId ||
            runtime == null
        ) {
            // Unlike onRemoteMediaKey, a transport connection without a matching key context ends
            // the call.
            return@withLock terminateForKeyFailureLocked(
                callId = callId,
                code = "CALL_MEDIA_KEY_CONTEXT_MISSING",
            )
        }

        // Until the frame key is installed, defer the transition: remember it as pending and
        // report the coordinator's current state unchanged.
        if (!runtime.isKeyInstalled()) {
            transportConnectedPending = true
            return@withLock CallCoordinatorEventResult.Applied(delegate.currentState())
        }

        // The key is installed, so the transition goes through now, and any earlier deferral is no
        // longer needed.
        val result = delegate.onTransportConnected(callId)
        transportConnectedPending = false
        clearIfTerminalLocked(result.state())
        result
    }

    suspend fun transportFailed(callId: CallId): CallCoordinatorEventResult =
        mutex.withLock {
            // Transport failure and timeout both forward to the delegate and clear the context
            // once the call is terminal or idle.
            val result = delegate.transportFailed(callId)
            clearIfTerminalLocked(result.state())
            result
        }

    suspend fun timedOut(callId: CallId): CallCoordinatorEventResult =
        mutex.withLock {
            val result = delegate.timedOut(callId)
            clearIfTerminalLocked(result.state())
            result
        }

    suspend fun hangup(callId: CallId): CallCoordinatorEventResult =
        prepareHangup(callId).notifyPeer()

    // Runs under NonCancellable so a terminal hangup always clears the key context,
    // even when the caller is cancelled.
    internal suspend fun prepareHangup(callId: CallId): PreparedCallHangup =
        withContext(NonCancellable) {
            mutex.withLock {
                // The key context is cleared as soon as the local hangup state is terminal or
                // idle, before the peer is told.
                delegate.prepareHangup(callId).also { prepared ->
                    clearIfTerminalLocked(prepared.localResult.state())
                }
            }
        }

    suspend fun securityChanged(callId: CallId): CallCoordinatorEventResult =
        mutex.withLock {
            // An explicit security change forwards to the delegate; the keys are dropped only if
            // it ends the call.
            delegate.securityChanged(callId).also { result ->
                clearIfTerminalLocked(result.state())
            }
        }

    suspend fun reset(): CallCoordinatorEventResult = mutex.withLock {
        delegate.reset().also { result ->
            if (result.state().phase == CallPhase.IDLE) {
                clearKeyContextLocked()
            }
        }
    }

    suspend fun resetTerminated(expectedCallId: CallId): CallCoordinatorEventResult =
        mutex.withLock {
            delegate.resetTerminated(expectedCallId).also { result ->
                if (result is CallCoordinatorEventResult.Applied && result.state.phase == CallPhase.IDLE) {
                    clearKeyContextLocked()
                }
            }
        }

    // Forwards a deferred transport-connected event once the media key is installed.
    private suspend fun flushPendingTransportIfReadyLocked(
        callId: CallId
    ): CallCoordinatorEventResult.Rejected? {
        // Returns null when nothing is pending, when the key is still missing, or when the
        // delegate applied the transition; only a delegate rejection, or the teardown when pending
        // with no runtime, is returned.
        if (!transportConnectedPending) return null
        val runtime = mediaKeys
            ?: return terminateForKeyFailureLocked(
                callId = callId,
                code = "CALL_MEDIA_KEY_CONTEXT_MISSING"
            )
        if (!runtime.isKeyInstalled()) return null

        val result = delegate.onTransportConnected(callId)
        // If the delegate call throws, the flag stays set and a later flush tries again.
        transportConnectedPending = false
        clearIfTerminalLocked(state(result))
        return result as? CallCoordinatorEventResult.Rejected
    }

    // Any failure while reporting the security change falls back to the given state.
    private suspend fun failOutgoingKeyContext(
        callId: CallId?,
        code: String,
        fallbackState: CallState
    ): OutgoingCallStartResult.Failed {
        // With a null call id, or if securityChanged throws, the Failed result carries the state
        // handed in; note that this runs with the mutex held.
        val terminalState = callId
            ?.let { keyCallId -> runCatching { delegate.securityChanged(keyCallId) }.getOrNull() }
            ?.let { result -> state(result) }
            ?: fallbackState
        clearKeyContextLocked()
        return OutgoingCallStartResult.Failed(
            code = code,
            retryable = false,
            state = terminalState
        )
    }

    // Moves the call to a terminal state, clears the keys and returns a rejection carrying that
    // state.
    private suspend fun terminateForKeyFailureLocked(
        callId: CallId,
        code: String
    ): CallCoordinatorEventResult.Rejected {
        val terminalState = try {
            state(delegate.securityChanged(callId))
        } catch (error: CancellationException) {
            throw error
        } catch (e: Exception) {
            // If securityChanged throws anything but cancellation, the delegate's current state is
            // reported instead, and the keys are still cleared.
            delegate.currentState()
        }
        clearKeyContextLocked()
        return CallCoordinatorEventResult.Rejected(code, terminalState)
    }

    private suspend fun rejectEventLocked(code: String): CallCoordinatorEventResult.Rejected {
        // Rejects an event without changing the call, reporting the delegate's current state.
        val state = delegate.currentState()
        return CallCoordinatorEventResult.Rejected(code, state)
    }

    private suspend fun clearIfTerminalLocked(state: CallState) {
        // IDLE counts as terminal as well, so a reset or idle delegate drops the keys just like an
        // ended call.
        if (state.phase != CallPhase.TERMINATED && state.phase != CallPhase.IDLE) return
        clearKeyContextLocked()
    }

    private suspend fun clearKeyContextLocked() {
        // Safe to call repeatedly; with no runtime it only resets the fields.
        transportConnectedPending = false
        keyCallId = null
        val selectedRuntime = mediaKeys
        // The fields are reset before close, so a close that throws still leaves no stale runtime
        // or call id behind.
        mediaKeys = null
        // Close failures are ignored during teardown.
        selectedRuntime?.let {
            try {
                it.close()
            } catch (e: Exception) {
            }
        }
    }

    // Consulted only for Rejected results from the device that was already selected.
    private fun isFatalSelectedKeyCode(code: String): Boolean =
        code in FATAL_SELECTED_KEY_CODES

    // Both result variants carry a state, so event handlers can clear on it whether the delegate
    // applied or rejected.
    private fun state(result: CallCoordinatorEventResult): CallState =
        when (result) {
            is CallCoordinatorEventResult.Applied -> result.state
            is CallCoordinatorEventResult.Rejected -> result.state
        }

    // Receiver form of state(result), used by the event handlers.
    @JvmName("eventState")
    private fun CallCoordinatorEventResult.state(): CallState = state(this)

    // All three local-control variants carry a state, so the clearing check works for failures
    // too.
    private fun state(result: IncomingCallLocalControlResult): CallState =
        when (result) {
            is IncomingCallLocalControlResult.Applied -> result.state
            is IncomingCallLocalControlResult.Rejected -> result.state
            is IncomingCallLocalControlResult.Failed -> result.state
        }

    // Holds the rejection codes that, coming from the selected device, end the call in
    // onRemoteMediaKey; any code outside this set leaves the call running.
    private companion object {
        // Media-key error codes reported for the selected device key.
        val FATAL_SELECTED_KEY_CODES: Set<String> = setOf(
            "CALL_MEDIA_KEY_CONFLICT",
            "CALL_MEDIA_KEY_DERIVATION_FAILED",
            "CALL_MEDIA_KEY_INVALID_PUBLIC_KEY",
            "CALL_MEDIA_KEY_EXCHANGE_FAILED",
            "MEDIA_E2EE_SELECTED_KEY_UNAVAILABLE",
        )
    }
}
