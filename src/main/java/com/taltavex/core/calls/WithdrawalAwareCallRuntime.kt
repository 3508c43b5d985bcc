/*
 * Wraps a call coordinator so that, for the outgoing call it started, the coordinator only gets
 * signalling from peer devices that a withdrawal tracker still allows. Every entry point takes one
 * mutex around its delegate call. Two-phase operations get a plan from the delegate under the
 * lock, release it, and take it again for the local preparation step. Completion runs outside the
 * lock, with a context refresh attached afterwards. A successful outgoing start records the call
 * ID and a tracker built from the recipient devices. Local ICE candidates are held while no device
 * is selected and some have withdrawn, then sent after the remote answer.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class WithdrawalAwareCallRuntime internal constructor(
    internal val delegate: RuntimeCallCoordinator,
    private val maxBufferedLocalIce: Int = DEFAULT_LOCAL_ICE_BUFFER,
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {
    /**
     * Set together with withdrawals only by a successful outgoing start, and cleared together with
     * it and the ICE queue, so a non-null ID always has a matching tracker.
     */
    private var outgoingCallId: CallId? = null
    private var withdrawals: OutgoingPeerWithdrawalTracker? = null
    /**
     * The kotlinx Mutex is not reentrant, so the helpers named Locked and the private helpers
     * called from inside withLock must never take it again.
     */
    private val mutex = Mutex()
    /**
     * FIFO queue of local candidates held back for the tracked outgoing call; its size never
     * exceeds maxBufferedLocalIce, because the candidate that would pass the cap triggers a hangup
     * instead.
     */
    private val bufferedLocalIce = ArrayDeque<CallSignalBody.IceCandidate>()

    init {
        // Rejects capacities outside 16 to 512 at construction; the default of 128 falls inside
        // this range.
        require(maxBufferedLocalIce in 16..512) {
            "Local ICE withdrawal buffer capacity out of range"
        }
    }

    override suspend fun currentState(): CallState = mutex.withLock { delegate.currentState() }

    // A committed binding is narrowed to the senders the call's withdrawal tracker still allows.
    override suspend fun terminalControlBinding(): CallTerminalControlBinding? = mutex.withLock {
        delegate.terminalControlBinding()?.let { binding ->
            if (binding.pendingCommit) {
                // A binding still pending commit is returned unfiltered.
                binding
            } else {
                val tracker = trackerFor(binding.callId)
                if (tracker != null) {
                    binding.narrowedTo(
                        binding.eligibleSenders.filter { tracker.isAllowedControlOrIce(it) }.toSet()
                    )
                } else {
                    // No tracker means the binding is not for the tracked outgoing call, so no
                    // narrowing applies.
                    binding
                }
            }
        }
    }

    override suspend fun terminalCommitPending(
        sender: MessagingDeviceAddress,
        callId: CallId,
    ): Boolean = mutex.withLock { delegate.terminalCommitPending(sender, callId) }

    override suspend fun retryPendingTerminalDisposition(
        sender: MessagingDeviceAddress,
        callId: CallId,
    ): CallCoordinatorEventResult? = mutex.withLock {
        delegate.retryPendingTerminalDisposition(sender, callId)
    }

    suspend fun startOutgoing(peerAccountId: String, mediaMode: CallMediaMode): OutgoingCallStartResult =
        prepareStartOutgoing(peerAccountId, mediaMode).complete()

    internal suspend fun prepareStartOutgoing(
        peerAccountId: String,
        mediaMode: CallMediaMode,
    ): PreparedCallOperation<OutgoingCallStartResult> =
        beginStartOutgoing(peerAccountId, mediaMode).load().prepare()

    internal suspend fun beginStartOutgoing(
        peerAccountId: String,
        mediaMode: CallMediaMode,
    ): CallPreparation<OutgoingCallStartResult> {
        // The delegate plans under the lock, but the lock is released before returning, so the
        // local preparation below must take it again.
        val plan = mutex.withLock { delegate.beginStartOutgoing(peerAccountId, mediaMode) }
        return plan.aroundLocalPreparation { prepare ->
            mutex.withLock {
                val prepared = prepare()
                val local = initializeOutgoingPreparedLocked(prepared.localResult)
                // Only a delegate Started turned into a local Failed is undone. Any other pairing
                // keeps the prepared operation and refreshes the context after it completes.
                if (local !is OutgoingCallStartResult.Failed ||
                    prepared.localResult !is OutgoingCallStartResult.Started
                ) {
                    prepared.afterCompletion { refreshPreparedContext() }
                } else {
                    // Local initialization failed for a start the delegate reported as started: undo it.
                    prepared.cancel()
                    PreparedCallOperation(local)
                }
            }
        }
    }

    internal suspend fun pendingPreparationSnapshot(): CallState? =
        mutex.withLock { delegate.pendingPreparationSnapshot() }

    internal suspend fun shutdownPreparations() {
        mutex.withLock {
            delegate.shutdownPreparations()
            clearIfTerminal(delegate.currentState())
        }
    }

    /**
     * Caller must hold the mutex. Turns the delegate's start result into local tracking state, or
     * into a non-retryable failure when that state cannot be built.
     */
    private suspend fun initializeOutgoingPreparedLocked(
        result: OutgoingCallStartResult,
    ): OutgoingCallStartResult {
        if (result !is OutgoingCallStartResult.Started) {
            val state = delegate.currentState()
            // A non-started result clears the context only when the delegate is idle. For example,
            // a Failed start while an earlier call is still ringing keeps that call's tracker.
            if (state.phase == CallPhase.IDLE) clearOutgoingContext()
            return result
        }
        val callId = result.state.callId
        val peerAccountId = result.state.peerAccountId
        if (callId == null || peerAccountId == null) {
            clearOutgoingContext()
            // Because the delegate reported Started, returning Failed here makes
            // beginStartOutgoing cancel the delegate's prepared operation.
            return OutgoingCallStartResult.Failed(
                "CALL_OUTGOING_CONTEXT_FAILED",
                retryable = false,
                state = delegate.currentState(),
            )
        }
        // Each recipient device ID is paired with the peer account to form the set of addresses
        // the tracker watches.
        val tracker = try {
            OutgoingPeerWithdrawalTracker.fromAddresses(
                result.recipientDeviceIds.map { MessagingDeviceAddress(peerAccountId, it) },
            )
        } catch (e: Exception) {
            // If the tracker cannot be built, the delegate ends the call as a security change, and
            // the failure reports the state that termination left.
            val termination = delegate.securityChanged(callId)
            clearOutgoingContext()
            return OutgoingCallStartResult.Failed(
                code = "CALL_OUTGOING_CONTEXT_FAILED",
                retryable = false,
                state = termination.state(),
            )
        }
        outgoingCallId = callId
        withdrawals = tracker
        // The queue is emptied so candidates held for an earlier call never flush into this one.
        bufferedLocalIce.clear()
        return result
    }

    /**
     * Handles a remote offer by running its preparation through `load()`, `prepare()` and
     * `complete()` in sequence.
     */
    override suspend fun onRemoteOffer(
        sender: MessagingDeviceAddress,
        callId: CallId,
        mediaMode: CallMediaMode,
        sessionDescription: String,
    ): IncomingCallOfferResult = beginRemoteOffer(sender, callId, mediaMode, sessionDescription).load().prepare().complete()

    // Runs the remote offer start and the notify and accept paths for incoming calls
    // on [delegate], each under the call mutex.
    internal suspend fun beginRemoteOffer(
        sender: MessagingDeviceAddress,
        callId: CallId,
        mediaMode: CallMediaMode,
        sessionDescription: String,
    ): CallPreparation<IncomingCallOfferResult> = mutex.withLock {
        // The delegate builds the offer plan under the lock. The lock is released before the
        // returned preparation's local step retakes it.
        delegate.beginRemoteOffer(sender, callId, mediaMode, sessionDescription)
    }.aroundLocalPreparation { prepare ->
        mutex.withLock {
            prepare().let { prepared ->
                // A ringing incoming offer drops the outgoing call context.
                if (prepared.localResult is IncomingCallOfferResult.Ringing) clearOutgoingContext()
                // Every offer outcome, not only Ringing, gets a context refresh once its
                // completion has run.
                prepared.afterCompletion { refreshPreparedContext() }
            }
        }
    }

    public suspend fun notifyIncomingRinging(callId: CallId): IncomingCallLocalControlResult =
        prepareNotifyIncomingRinging(callId).complete()

    internal suspend fun prepareNotifyIncomingRinging(
        callId: CallId
    ): PreparedCallOperation<IncomingCallLocalControlResult> = mutex.withLock {
        // The refresh runs after completion, so a ringing notice that leaves the call idle or
        // terminated also drops any outgoing context.
        delegate.prepareNotifyIncomingRinging(callId).afterCompletion { refreshPreparedContext() }
    }

    public suspend fun acceptIncoming(callId: CallId): IncomingCallLocalControlResult =
        prepareAcceptIncoming(callId).complete()

    // Accept and reject flows for incoming calls: each one asks the delegate for its plan or
    // prepared operation while holding the call lock.
    internal suspend fun prepareAcceptIncoming(callId: CallId): PreparedCallOperation<IncomingCallLocalControlResult> =
        beginAcceptIncoming(callId).load().prepare()

    internal suspend fun beginAcceptIncoming(callId: CallId): CallPreparation<IncomingCallLocalControlResult> =
        mutex.withLock { delegate.beginAcceptIncoming(callId) }
            .aroundLocalPreparation { prepare ->
                // The local preparation step runs under the same lock as the delegate call.
                mutex.withLock {
                    val prepared = prepare()
                    // Completion itself runs outside the lock; the attached refresh takes it again
                    // afterwards.
                    prepared.afterCompletion { refreshPreparedContext() }
                }
            }

    suspend fun rejectIncoming(
        callId: CallId,
        reason: CallRejectReason = CallRejectReason.DECLINED,
    ): IncomingCallLocalControlResult =
        prepareRejectIncoming(callId, reason).complete()

    internal suspend fun prepareRejectIncoming(
        callId: CallId,
        reason: CallRejectReason,
    ): PreparedCallOperation<IncomingCallLocalControlResult> =
        withContext(NonCancellable) {
            mutex.withLock {
                val prepared = delegate.prepareRejectIncoming(callId, reason)
                // The context is cleared at preparation time from the state each result carries.
                // It does not wait for completion, so a terminal rejection drops tracking at once.
                when (val result = prepared.localResult) {
                    is IncomingCallLocalControlResult.Applied -> clearIfTerminal(result.state)
                    is IncomingCallLocalControlResult.Rejected -> clearIfTerminal(result.state)
                    is IncomingCallLocalControlResult.Failed -> clearIfTerminal(result.state)
                }
                prepared.afterCompletion { refreshPreparedContext() }
            }
        }

    // Call-control and remote-answer handling that runs under the runtime's lock, plus the
    // state refresh that clears terminal calls.
    suspend fun refreshPreparedContext() {
        mutex.withLock {
            // Clears tracking when the delegate's current phase is TERMINATED or IDLE, and keeps
            // it otherwise.
            clearIfTerminal(delegate.currentState())
        }
    }

    override suspend fun onRemoteRinging(callId: CallId): CallCoordinatorEventResult =
        mutex.withLock {
            // A sender-less ringing for the tracked outgoing call is refused, since without a
            // sender the tracker cannot be consulted. Other call IDs pass to the delegate.
            if (isTrackedOutgoing(callId)) return@withLock rejectControl("CALL_RUNTIME_SENDER_REQUIRED")
            delegate.onRemoteRinging(callId)
        }

    override suspend fun onRemoteRinging(sender: MessagingDeviceAddress, callId: CallId): CallCoordinatorEventResult =
        mutex.withLock {
            if (
                trackerFor(callId)?.isAllowedControlOrIce(sender) == false
            ) {
                return@withLock rejectControl("CALL_RUNTIME_WRONG_DEVICE")
            }
            delegate.onRemoteRinging(sender, callId)
        }

    override suspend fun onRemoteAnswer(callId: CallId, sessionDescription: String): CallCoordinatorEventResult =
        mutex.withLock {
            // Same rule as sender-less ringing: the tracked outgoing call needs a sender to check.
            if (isTrackedOutgoing(callId)) return@withLock rejectControl("CALL_RUNTIME_SENDER_REQUIRED")
            delegate.onRemoteAnswer(callId, sessionDescription)
        }

    // Not under the lock: preparation takes it itself, completion runs outside it.
    override suspend fun onRemoteAnswer(
        sender: MessagingDeviceAddress,
        callId: CallId,
        sessionDescription: String,
    ): CallCoordinatorEventResult = prepareRemoteAnswer(sender, callId, sessionDescription).complete()

    internal suspend fun prepareRemoteAnswer(
        sender: MessagingDeviceAddress,
        callId: CallId,
        sessionDescription: String,
    ): PreparedCallOperation<CallCoordinatorEventResult> = beginRemoteAnswer(sender, callId, sessionDescription)
        .load()
        .prepare()

    internal suspend fun beginRemoteAnswer(
        sender: MessagingDeviceAddress,
        callId: CallId,
        sessionDescription: String,
    ): CallPreparation<CallCoordinatorEventResult> {
        // Assigned inside the lock as either an immediate wrong-device rejection or the delegate's
        // plan. It is a var because the lambda assigns it.
        var preparation: CallPreparation<CallCoordinatorEventResult>
        mutex.withLock {
            val tracker = trackerFor(callId)
            preparation = if (tracker != null && !tracker.isAllowedControlOrIce(sender)) {
                CallPreparation.immediate(PreparedCallOperation(rejectControl("CALL_RUNTIME_WRONG_DEVICE")))
            } else {
                delegate.beginRemoteAnswer(sender, callId, sessionDescription)
            }
        }
        return preparation.aroundLocalPreparation { prepare ->
            mutex.withLock {
                // The peer may have withdrawn while the lock was released, so check again.
                val tracker = trackerFor(callId)
                // A val copy of the var, so the closure below cancels exactly the preparation
                // chosen above.
                val currentPreparation = preparation
                if (tracker != null && !tracker.isAllowedControlOrIce(sender)) {
                    // The delegate's plan is cancelled before the rejection replaces it, so the
                    // answer is never applied for a device that withdrew in the meantime.
                    currentPreparation.cancel()
                    PreparedCallOperation(rejectControl("CALL_RUNTIME_WRONG_DEVICE"))
                } else {
                    val prepared = prepare()
                    // Passes the tracker read under this lock acquisition, not the one from
                    // planning, so selection uses current withdrawal state.
                    finishPreparedRemoteAnswerLocked(sender, callId, tracker, prepared)
                }
            }
        }
    }

    /**
     * Caller must hold the mutex. Decides whether the prepared answer may stand, selects the
     * answering device, and attaches any held local ICE candidates to the answer's completion.
     */
    private suspend fun finishPreparedRemoteAnswerLocked(
        sender: MessagingDeviceAddress,
        callId: CallId,
        tracker: OutgoingPeerWithdrawalTracker?,
        prepared: PreparedCallOperation<CallCoordinatorEventResult>,
    ): PreparedCallOperation<CallCoordinatorEventResult> {
        val result = prepared.localResult
        if (result is CallCoordinatorEventResult.Rejected) {
            // A delegate rejection still clears tracking if it left the call terminal, and keeps
            // the usual post-completion refresh.
            clearIfTerminal(result.state)
            return prepared.afterCompletion { refreshPreparedContext() }
        }
        // The answering device can no longer be selected, so the call is ended and the answer rejected.
        if (tracker != null && !tracker.select(sender)) {
            // Ending the call happens now, under the lock; the returned operation only cancels the
            // delegate's prepared answer and reports the rejection.
            val terminal = delegate.securityChanged(callId)
            clearOutgoingContext()
            val rejected = CallCoordinatorEventResult.Rejected(
                code = "CALL_ANSWER_DEVICE_WITHDRAWN",
                state = terminal.state(),
            )
            return PreparedCallOperation(
                localResult = rejected,
                operation = {
                    prepared.cancel()
                    rejected
                },
            )
        }
        // Drains the whole queue in arrival order, turning each held candidate into a
        // delegate-prepared operation; the queue is empty afterwards.
        val pendingIce = buildList {
            while (bufferedLocalIce.isNotEmpty()) add(delegate.prepareLocalIceCandidate(callId, bufferedLocalIce.removeFirst()))
        }
        return PreparedCallOperation(
            localResult = result,
            operation = { finishPreparedRemoteAnswer(prepared, pendingIce) },
            onCancelled = {
                pendingIce.forEach { it.cancel() }
                prepared.cancel()
            },
        ).afterCompletion { refreshPreparedContext() }
    }

    /**
     * Runs outside the lock. The answer completes first, and the candidates complete only after it
     * was applied, in the order they were held.
     */
    private suspend fun finishPreparedRemoteAnswer(
        prepared: PreparedCallOperation<CallCoordinatorEventResult>,
        pendingIce: List<PreparedCallOperation<CallIceRuntimeResult>>,
    ): CallCoordinatorEventResult {
        val applied = prepared.complete()
        if (applied is CallCoordinatorEventResult.Rejected) {
            return applied
        }
        // Flush the ICE candidates queued before the answer; the first one not applied rejects the answer.
        for (candidate in pendingIce) {
            val iceResult = candidate.complete()
            if (iceResult == CallIceRuntimeResult.Applied) {
                continue
            }
            val reason = when (iceResult) {
                // A candidate the delegate buffers again counts as a failed flush, not a success.
                CallIceRuntimeResult.Buffered -> "CALL_LOCAL_ICE_FLUSH_BUFFERED"
                is CallIceRuntimeResult.Rejected -> iceResult.code
                is CallIceRuntimeResult.Failed -> iceResult.code
                // Unreachable, because Applied results continue the loop above.
                CallIceRuntimeResult.Applied -> error("Handled above")
            }
            return CallCoordinatorEventResult.Rejected(
                reason,
                delegate.currentState(),
            )
        }
        return applied
    }

    override suspend fun onRemoteReject(callId: CallId): CallCoordinatorEventResult = mutex.withLock {
        // A sender-less reject for the tracked outgoing call is refused, because the withdrawal
        // tracker needs the sending device.
        if (isTrackedOutgoing(callId)) rejectControl("CALL_RUNTIME_SENDER_REQUIRED")
        else delegate.onRemoteReject(callId)
    }

    override suspend fun onRemoteReject(sender: MessagingDeviceAddress, callId: CallId): CallCoordinatorEventResult = mutex.withLock {
        // Sender-aware rejects go through withdrawal handling, so one device declining need not
        // end a call other devices may still answer.
        handleRemoteWithdrawal(sender, callId, reject = true)
    }

    override suspend fun onRemoteHangup(callId: CallId): CallCoordinatorEventResult =
        mutex.withLock {
            if (isTrackedOutgoing(callId)) {
                rejectControl("CALL_RUNTIME_SENDER_REQUIRED")
            } else {
                delegate.onRemoteHangup(callId)
            }
        }

    override suspend fun onRemoteHangup(
        sender: MessagingDeviceAddress,
        callId: CallId,
    ): CallCoordinatorEventResult =
        mutex.withLock {
            // A hangup is treated as a withdrawal in the same way as a reject; only the delegate
            // method it forwards to differs.
            handleRemoteWithdrawal(sender, callId, reject = false)
        }

    override suspend fun onRemoteIceCandidate(
        sender: MessagingDeviceAddress,
        callId: CallId,
        candidate: CallSignalBody.IceCandidate,
    ): CallIceRuntimeResult =
        mutex.withLock {
            val tracker = trackerFor(callId)
            // ICE from a device the tracker no longer allows is dropped; untracked calls and
            // allowed devices reach the delegate.
            if (tracker != null && !tracker.isAllowedControlOrIce(sender)) {
                return@withLock CallIceRuntimeResult.Rejected("CALL_ICE_WRONG_DEVICE")
            }
            delegate.onRemoteIceCandidate(sender = sender, callId = callId, candidate = candidate)
        }

    override suspend fun onLocalIceCandidate(
        callId: CallId,
        candidate: CallSignalBody.IceCandidate,
    ): CallIceRuntimeResult = prepareLocalIceCandidate(callId, candidate).complete()

    internal suspend fun prepareLocalIceCandidate(
        callId: CallId,
        candidate: CallSignalBody.IceCandidate,
    ): PreparedCallOperation<CallIceRuntimeResult> = mutex.withLock {
        // Candidates go straight to the delegate for untracked calls, once a device is selected,
        // or while no device has withdrawn.
        val tracker = trackerFor(callId)
        // While no peer is selected and withdrawals are pending, local candidates are held back;
        // once the buffer is full the call is hung up instead.
        if (tracker != null && tracker.selectedOrNull() == null && tracker.hasWithdrawals()) {
            // The cap is checked before adding. With the default of 128, the 129th held candidate
            // triggers the hangup.
            if (bufferedLocalIce.size >= maxBufferedLocalIce) {
                val hangup = delegate.prepareHangup(callId)
                // Clearing the context also discards every held candidate, so none are flushed
                // after the hangup.
                clearOutgoingContext()
                val failed: CallIceRuntimeResult = CallIceRuntimeResult.Failed("CALL_LOCAL_ICE_BUFFER_FULL", false)
                // The prepared hangup's peer notice runs inside the returned operation, which then
                // reports the failure.
                return@withLock PreparedCallOperation(
                    failed,
                    {
                        hangup.notifyPeer()
                        failed
                    },
                )
            }
            bufferedLocalIce += candidate
            // The held candidate only reaches the delegate later, when a remote answer flushes the
            // queue.
            PreparedCallOperation<CallIceRuntimeResult>(CallIceRuntimeResult.Buffered)
        } else {
            val prepared = delegate.prepareLocalIceCandidate(callId, candidate)
            prepared.afterCompletion { refreshPreparedContext() }
        }
    }

    suspend fun onTransportConnected(callId: CallId): CallCoordinatorEventResult = mutex.withLock {
        // Transport events are forwarded unchanged, and tracking is dropped whenever the resulting
        // state is idle or terminated.
        delegate.onTransportConnected(callId).also { clearIfTerminal(it.state()) }
    }

    suspend fun transportFailed(callId: CallId): CallCoordinatorEventResult = mutex.withLock {
        delegate.transportFailed(callId).also { clearIfTerminal(it.state()) }
    }

    suspend fun timedOut(callId: CallId): CallCoordinatorEventResult = mutex.withLock {
        delegate.timedOut(callId).also { clearIfTerminal(it.state()) }
    }

    suspend fun hangup(callId: CallId): CallCoordinatorEventResult {
        // Local cleanup happens under the lock inside prepareHangup; the peer notice runs after
        // the lock is released, and its result is returned.
        val prepared = prepareHangup(callId)
        return prepared.notifyPeer()
    }

    // Runs under NonCancellable so the lock is taken and local cleanup finishes even if the caller is cancelled.
    internal suspend fun prepareHangup(callId: CallId): PreparedCallHangup =
        withContext(NonCancellable) {
            mutex.withLock {
                delegate.prepareHangup(callId).also { prepared ->
                    clearIfTerminal(prepared.localResult.state())
                }
            }
        }

    suspend fun securityChanged(
        callId: CallId,
    ): CallCoordinatorEventResult = mutex.withLock {
        // Unlike the other terminating events, this forwarded result clears tracking on any idle
        // or terminated phase, whether Applied or Rejected.
        delegate.securityChanged(callId).also { result ->
            clearIfTerminal(result.state())
        }
    }

    // The outgoing context is cleared only once the delegate reports the call as idle.
    suspend fun reset(): CallCoordinatorEventResult = mutex.withLock {
        // A rejected reset still clears tracking if the state it reports is idle.
        delegate.reset().also { result ->
            if (result.state().phase == CallPhase.IDLE) clearOutgoingContext()
        }
    }

    // The outgoing context is cleared only when the reset was applied and left the call idle.
    suspend fun resetTerminated(
        expectedCallId: CallId,
    ): CallCoordinatorEventResult = mutex.withLock {
        // A Rejected result leaves tracking in place even if it reports an idle phase.
        delegate.resetTerminated(expectedCallId).also { result ->
            if (result is CallCoordinatorEventResult.Applied &&
                result.state.phase == CallPhase.IDLE
            ) {
                clearOutgoingContext()
            }
        }
    }

    /**
     * Caller must hold the mutex. Asks the tracker whether one device's reject or hangup ends the
     * outgoing call, and only forwards it to the delegate when it does.
     */
    private suspend fun handleRemoteWithdrawal(
        peer: MessagingDeviceAddress,
        callId: CallId,
        reject: Boolean,
    ): CallCoordinatorEventResult {
        val tracker =
            trackerFor(callId)
                ?: return if (reject) {
                    delegate.onRemoteReject(peer, callId)
                } else {
                    delegate.onRemoteHangup(peer, callId)
                }
        return when (val decision = tracker.withdraw(peer)) {
            OutgoingPeerWithdrawalDecision.ContinueWaiting -> {
                // Other devices may still answer, so the delegate is not told, and the current
                // state is reported as applied.
                CallCoordinatorEventResult.Applied(delegate.currentState())
            }
            OutgoingPeerWithdrawalDecision.TerminateAllWithdrawn,
            OutgoingPeerWithdrawalDecision.TerminateSelectedPeer,
            -> {
                val result =
                    if (reject) {
                        delegate.onRemoteReject(peer, callId)
                    } else {
                        delegate.onRemoteHangup(peer, callId)
                    }
                // Forwarding first and clearing afterwards means a delegate result that is not
                // terminal keeps the tracker for later messages.
                clearIfTerminal(result.state())
                result
            }
            OutgoingPeerWithdrawalDecision.RejectWrongDevice -> {
                // The tracker refuses this device, so the delegate state is left untouched.
                rejectControl("CALL_RUNTIME_WRONG_DEVICE")
            }
        }
    }

    /**
     * Returns the tracker only for the tracked outgoing call ID; any other ID gets null and
     * bypasses every device check.
     */
    private fun trackerFor(callId: CallId): OutgoingPeerWithdrawalTracker? =
        withdrawals?.takeIf { outgoingCallId == callId }

    /**
     * True exactly when trackerFor would return non-null for this ID.
     */
    private fun isTrackedOutgoing(callId: CallId): Boolean =
        outgoingCallId == callId &&
            withdrawals != null

    /**
     * Reads the delegate's current state; callers invoke it while already holding the mutex.
     */
    private suspend fun rejectControl(code: String): CallCoordinatorEventResult.Rejected =
        CallCoordinatorEventResult.Rejected(code, delegate.currentState())

    private fun clearIfTerminal(state: CallState) {
        // Both idle and terminated phases end tracking.
        if (state.phase == CallPhase.TERMINATED || state.phase == CallPhase.IDLE) {
            clearOutgoingContext()
        }
    }

    /**
     * Resets all three fields together, keeping the ID, tracker and ICE queue consistent.
     */
    private fun clearOutgoingContext() {
        outgoingCallId = null
        withdrawals = null
        bufferedLocalIce.clear()
    }

    /**
     * Both result variants carry a state; this gives callers one way to read it.
     */
    private fun CallCoordinatorEventResult.state(): CallState =
        when (this) {
            is CallCoordinatorEventResult.Applied -> state
            is CallCoordinatorEventResult.Rejected -> state
        }

    private companion object {
        /**
         * Default ICE queue capacity, inside the 16 to 512 range enforced at construction.
         */
        const val DEFAULT_LOCAL_ICE_BUFFER = 128
    }
}
