/*
 * Serializes every call-control entry point of a wrapped call runtime behind one mutex and adds an
 * automatic media-key exchange on top of it. When a preparation reserves or starts a call,
 * bindLocked creates a LiveToken and raises callGeneration; the token holds that call's transport
 * context, two readiness gates, buffered local ICE and invitation state. Outgoing starts and
 * incoming offers run in phases: wrapPreparationLocked binds the token, a decorate step fetches
 * the local advertisement, and completion sends it through transport before readyLocked opens the
 * gates that held back remote events and controls. A failed send or a rejected local key ends the
 * call through failCurrentLocked, which reports a security change to the delegate and drops the
 * token, while cleanupTerminalLocked drops it once the delegate is terminated, or idle with
 * nothing pending. An optional invitation store adds a recoverable incoming path, and a retirement
 * lease can only be acquired while the runtime is idle.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Call runtime that wraps [delegate] and drives the automatic media-key exchange for calls.
 *
 * Fronts the delegate for every call-runtime interface it implements; each entry point forwards to
 * delegate inside readyLocal or terminalLocal.
 */
class AutomaticMediaKeyCallRuntime(
    private val delegate: MediaKeyAwareCallRuntime,
    private val transport: CallMediaKeyAdvertisementTransport,
    private val invitations: PersistentCallInvitationStore? = null,
) : OutgoingCallControlRuntime,
    IncomingCallOfferRuntime,
    CallIceRuntime,
    CallMediaKeyRuntime,
    RecoverableIncomingCallOfferRuntime {
    /**
     * Guards activeToken, retirementLease, liveTrustContext, callGeneration and the mutable
     * LiveToken fields. A coroutine Mutex is not reentrant, so a method named ...Locked must only
     * run while the caller already holds it, and must never call a method that takes it again.
     */
    private val mutex = Mutex()

    /**
     * The token of the one call this runtime currently tracks. Only bindLocked sets it and
     * invalidateLocked clears it. It is compared by identity everywhere, so an older token for the
     * same call id never counts as current.
     */
    private var activeToken: LiveToken? = null
    /**
     * Non-null while a retirement lease is held; while set, new outgoing starts, remote offers and
     * accepts are refused with CALL_RUNTIME_RETIRING.
     */
    private var retirementLease: CallRuntimeRetirementLease? = null
    /**
     * Fetched when control becomes ready and cleared on every invalidation; liveTrustSnapshot
     * attaches it only when its callId matches the delegate state.
     */
    private var liveTrustContext: LiveCallTrustContext? = null
    /**
     * Raised by one on each bindLocked, so the first bound call has generation 1 and 0 means no
     * call was ever bound. Callers read it in snapshots and pass it back as the expected
     * generation, which lets them detect that a newer call replaced the one they saw.
     */
    private var callGeneration: Long = 0

    /**
     * Read under the lock so the state is never seen halfway through a locked transition.
     */
    override suspend fun currentState(): CallState = mutex.withLock { delegate.currentState() }

    override suspend fun terminalCommitPending(
        sender: MessagingDeviceAddress,
        callId: CallId,
    ): Boolean = mutex.withLock { delegate.terminalCommitPending(sender, callId) }

    /**
     * Forwarded under the lock only; unlike terminalLocal, no token cleanup follows.
     */
    override suspend fun retryPendingTerminalDisposition(
        sender: MessagingDeviceAddress,
        callId: CallId,
    ): CallCoordinatorEventResult? = mutex.withLock { delegate.retryPendingTerminalDisposition(sender, callId) }

    /**
     * State and generation come from the same critical section, so the generation can later be
     * handed to the ...IfCurrent methods and is rejected if a new call was bound meanwhile.
     */
    suspend fun actualCallControlSnapshot(): CallControlSnapshot = mutex.withLock {
        CallControlSnapshot(delegate.currentState(), callGeneration)
    }

    /**
     * Completion step for an invitation-backed incoming offer. The lower offer completes first.
     * Incoming trust is then prepared and the invitation's pending flag read outside the lock. The
     * final decision runs under the lock and re-checks the token, because either suspension may
     * have let another call replace it. On success only control readiness is opened, not
     * advertisement readiness, because the media key for this path is sent later by
     * loadRecoverableAccept.
     */
    private suspend fun decorateRecoverableOffer(
        lower: PreparedCallOperation<IncomingCallOfferResult>,
        token: LiveToken,
        sender: MessagingDeviceAddress,
        ringing: IncomingCallOfferResult.Ringing,
    ): IncomingCallOfferResult {
        val completed = lower.complete()
        if (completed !is IncomingCallOfferResult.Ringing) {
            guardedCleanup(token)
            return completed
        }
        // Checked before the transport call, so a token replaced during completion never triggers
        // trust preparation.
        if (!tokenCurrent(token)) return staleOffer(sender, token.callId)
        // Any non-cancellation exception becomes a Failed trust result, which the locked block
        // turns into a permanent rejection; cancellation is rethrown so the coroutine still stops.
        val trust = try {
            transport.prepareIncomingTrust(
                token.transportContext,
                sender,
                ringing.activePeerDeviceIds,
                ringing.trustLevel,
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            IncomingCallTrustPreparationResult.Failed("CALL_INCOMING_TRUST_PREPARATION_FAILED")
        }
        // Neither is null here: decorateOfferLocked only routes to this path when the token has an
        // invitation, and such an invitation comes from onRecoverableRemoteOffer, which returns
        // early when no store is configured.
        val store = invitations!!
        val invitation = token.invitation!!
        // Read outside the lock because the store call suspends; the answer is only acted on after
        // the token is re-checked below.
        val pending = store.isPending(invitation)
        return mutex.withLock {
            // Branch order matters: a stale token wins over expiry, and expiry wins over a trust
            // failure, so an offer whose token was replaced is reported stale and never fails the
            // newer call.
            when {
                !isCurrentLocked(token) -> staleOfferLocked(sender, token.callId)
                !pending -> IncomingCallOfferResult.Rejected(
                    code = "CALL_INVITATION_EXPIRED",
                    permanent = true,
                    state = failCurrentLocked(token),
                )
                trust is IncomingCallTrustPreparationResult.Failed -> IncomingCallOfferResult.Rejected(
                    code = trust.code,
                    permanent = true,
                    state = failCurrentLocked(token),
                )
                else -> {
                    controlReadyLocked(token)
                    completed
                }
            }
        }
    }

    /**
     * The token is failed whether or not lower.cancel throws; a cancel failure is rethrown only
     * after failCancelled has run.
     */
    private suspend fun cancelRecoverableOffer(
        lower: PreparedCallOperation<IncomingCallOfferResult>,
        token: LiveToken,
    ) {
        try {
            lower.cancel()
        } catch (error: Throwable) {
            failCancelled(token)
            throw error
        }
        failCancelled(token)
    }

    /**
     * Grants the lease only while the runtime is idle or terminated, with no active token,
     * pending preparation or pending terminal commit. Returning null means retirement may
     * not be performed here. The lease is bound to this runtime as its owner.
     */
    suspend fun acquireIdleRetirementLease(): CallRuntimeRetirementLease? = mutex.withLock {
        // While the delegate is idle this returns its pending reservation, so a call that is still
        // being prepared blocks the lease through its reserved phase.
        val state = stateOrReservationLocked()
        // A second lease is refused while one is held, so at most one lease exists per runtime.
        if (retirementLease != null ||
            activeToken != null ||
            delegate.pendingPreparationSnapshot() != null ||
            state.phase !in setOf(CallPhase.IDLE, CallPhase.TERMINATED) ||
            delegate.terminalControlBinding()?.pendingCommit == true
        ) return@withLock null
        CallRuntimeRetirementLease(owner = this).also { retirementLease = it }
    }

    /**
     * A lease from another runtime, or one already released, is ignored, so releasing twice does
     * nothing.
     */
    suspend fun releaseIdleRetirementLease(lease: CallRuntimeRetirementLease) = mutex.withLock {
        if (lease.owner === this && retirementLease === lease) retirementLease = null
    }

    /**
     * Both checks use identity, so a different lease instance never counts as owned, whatever its
     * fields hold.
     */
    suspend fun ownsIdleRetirementLease(lease: CallRuntimeRetirementLease): Boolean = mutex.withLock {
        lease.owner === this && retirementLease === lease
    }

    /**
     * A generation of 0 or less never matches, because bindLocked numbers calls from 1. Example: a
     * caller that read generation 3 for call A is refused once a later bind raised it to 4, even
     * if the delegate is back on call id A.
     */
    private suspend fun controlMatchesLocked(callId: CallId, expectedGeneration: Long): Boolean =
        expectedGeneration > 0L &&
            callGeneration == expectedGeneration &&
            delegate.currentState().callId == callId

    internal suspend fun deadlineSnapshot(): CallPhaseRuntimeSnapshot = mutex.withLock {
        val state = stateOrReservationLocked()
        // Remaining invitation time is only reported while the incoming call is ringing.
        val lease = activeToken?.takeIf { state.phase == CallPhase.INCOMING_RINGING }?.invitation
        // Null when there is no ringing token with an invitation. A missing store, a null from
        // remainingMillis or any exception it throws is reported as 0.
        val remaining = lease?.let {
            runCatching { invitations?.remainingMillis(it) ?: 0L }.getOrDefault(0L)
        }
        CallPhaseRuntimeSnapshot(state, callGeneration, remaining)
    }

    /**
     * Same ticket as terminalPriorityTicket, but tickets for a pending terminal commit are
     * dropped, so only those tied to a live, locally admitted token are returned.
     */
    internal suspend fun admittedTerminalTicket(): AdmittedCallTerminalTicket? = mutex.withLock {
        terminalPriorityTicketLocked()
            ?.takeUnless { it.binding.pendingCommit }
    }

    internal suspend fun terminalPriorityTicket(): AdmittedCallTerminalTicket? = mutex.withLock {
        terminalPriorityTicketLocked()
    }

    // Builds a ticket only when the delegate's binding has eligible senders and either a commit
    // is pending or the current, locally admitted token belongs to the same call.
    private suspend fun terminalPriorityTicketLocked(): AdmittedCallTerminalTicket? {
        val binding = delegate.terminalControlBinding() ?: return null
        if (binding.eligibleSenders.isEmpty()) return null
        // A pending commit needs no token: identity stays null and applyPriorityTerminal routes
        // the event to the delegate's retry.
        if (binding.pendingCommit) {
            return AdmittedCallTerminalTicket(
                binding = binding,
                generation = callGeneration,
                identity = null,
            )
        }
        val token = activeToken ?: return null
        // A token that never passed a decorate step is not locallyAdmitted and gives no ticket,
        // and neither does a token for another call or one that is no longer current.
        if (!token.locallyAdmitted || binding.callId != token.callId || !isCurrentLocked(token)) {
            return null
        }
        return AdmittedCallTerminalTicket(
            binding = binding,
            generation = callGeneration,
            identity = token,
        )
    }

    /**
     * Applies a remote reject or hangup that was admitted through [ticket], under the runtime's lock
     * and without cancellation. The event is rejected when the ticket no longer matches the current
     * binding, generation, call or live token, or when [sender] is not eligible.
     */
    suspend internal fun applyPriorityTerminal(
        ticket: AdmittedCallTerminalTicket,
        sender: MessagingDeviceAddress,
        callId: CallId,
        reject: Boolean,
    ): CallCoordinatorEventResult = withContext(NonCancellable) {
        // The whole check-and-apply runs under NonCancellable, so once the lock is taken,
        // cancellation cannot split the delegate transition from its cleanup.
        mutex.withLock {
            val stale = "CALL_TERMINAL_PRIORITY_STALE"
            val binding = delegate.terminalControlBinding()
            // binding.identity is compared by reference, so a binding rebuilt for another call or
            // commit no longer matches the ticket, even with the same call id.
            if (binding == null ||
                binding.identity !== ticket.binding.identity ||
                binding.pendingCommit != ticket.binding.pendingCommit ||
                callGeneration != ticket.generation ||
                ticket.callId != callId ||
                binding.callId != callId
            ) return@withLock CallCoordinatorEventResult.Rejected(stale, delegate.currentState())
            // The sender must be eligible both in the ticket's snapshot and in the live binding.
            if (sender !in ticket.eligibleSenders || sender !in binding.eligibleSenders) {
                return@withLock CallCoordinatorEventResult.Rejected("CALL_TERMINAL_PRIORITY_INELIGIBLE", delegate.currentState())
            }
            // With a pending commit the remote event is not applied again; the delegate's retry
            // runs instead, and a null from it becomes a stale rejection.
            if (binding.pendingCommit) {
                return@withLock delegate.retryPendingTerminalDisposition(sender, callId) ?: CallCoordinatorEventResult.Rejected(stale, delegate.currentState())
            }
            val token = activeToken
            if (token == null || token !== ticket.identity || !token.locallyAdmitted || !isCurrentLocked(token)) {
                return@withLock CallCoordinatorEventResult.Rejected(stale, delegate.currentState())
            }
            val result = if (reject) delegate.onRemoteReject(sender, callId) else delegate.onRemoteHangup(sender, callId)
            // Drops the token if the delegate reached a terminal state.
            cleanupTerminalLocked()
            result
        }
    }

    /**
     * Non-null only for a live call with a bound generation whose token has at least control
     * readiness. Before that, callers get null.
     */
    internal suspend fun liveTrustSnapshot(): LiveCallTrustRuntimeSnapshot? = mutex.withLock {
        val state = delegate.currentState()
        val token = activeToken
        if (
            state.callId != null &&
            state.phase != CallPhase.IDLE &&
            state.phase != CallPhase.TERMINATED &&
            callGeneration > 0L &&
            token != null &&
            token.controlReady
        ) {
            LiveCallTrustRuntimeSnapshot(
                state,
                callGeneration,
                liveTrustContext?.takeIf { it.callId == state.callId },
            )
        } else {
            null
        }
    }

    /**
     * Runs every phase in one go: beginStartOutgoing, load, prepare, then complete.
     */
    suspend fun startOutgoing(
        peerAccountId: String,
        mediaMode: CallMediaMode,
    ): OutgoingCallStartResult = prepareStartOutgoing(peerAccountId, mediaMode).complete()

    /**
     * Stops after prepare. The returned operation already knows its localResult, but the media key
     * is only sent when it is completed; cancelling it rolls back the lower start and fails the
     * token.
     */
    suspend fun prepareStartOutgoing(
        peerAccountId: String,
        mediaMode: CallMediaMode,
    ): PreparedCallOperation<OutgoingCallStartResult> =
        beginStartOutgoing(peerAccountId, mediaMode).load().prepare()

    suspend fun beginStartOutgoing(
        peerAccountId: String,
        mediaMode: CallMediaMode,
    ): CallPreparation<OutgoingCallStartResult> = mutex.withLock {
        // A retiring runtime refuses new outgoing calls with a retryable failure.
        if (retirementLease != null) {
            return CallPreparation.immediate(
                PreparedCallOperation(
                    OutgoingCallStartResult.Failed(
                        code = "CALL_RUNTIME_RETIRING",
                        retryable = true,
                        state = delegate.currentState(),
                    ),
                ),
            )
        }
        // initial = true makes wrapPreparationLocked bind a fresh token when the delegate reserved
        // a call id, which invalidates any previous token first.
        wrapPreparationLocked(
            source = delegate.beginStartOutgoing(peerAccountId, mediaMode),
            initial = true,
            committed = { it is OutgoingCallStartResult.Started },
            stale = {
                OutgoingCallStartResult.Failed(
                    code = "CALL_OPERATION_STALE",
                    retryable = false,
                    state = it,
                )
            },
            decorate = { lower, binding -> decorateOutgoingLocked(lower, binding) },
        )
    }

    // Attaches the local media key advertisement to a started outgoing call. Calls that did not
    // start, lack call or peer ids, or whose advertisement is rejected are cancelled and reported as failed.
    private suspend fun decorateOutgoingLocked(
        lower: PreparedCallOperation<OutgoingCallStartResult>,
        binding: PreparationBinding
    ): PreparedCallOperation<OutgoingCallStartResult> {
        // A start that did not give Started is passed through unchanged, with cleanup attached to
        // its completion.
        val started = when (val local = lower.localResult) {
            is OutgoingCallStartResult.Started -> local
            else -> {
                cleanupTerminalLocked()
                return trackedLocked(binding.token, lower)
            }
        }
        val callId = started.state.callId
        val peerAccountId = started.state.peerAccountId
        // The lower start is cancelled before cleanup, so the reported state is the one left after
        // the rollback.
        if (callId == null || peerAccountId == null) {
            lower.cancel()
            cleanupTerminalLocked()
            return PreparedCallOperation(
                OutgoingCallStartResult.Failed(
                    code = "CALL_MEDIA_KEY_CONTEXT_MISSING",
                    retryable = false,
                    state = delegate.currentState()
                )
            )
        }
        // Reuse the binding's token if it has one. Otherwise bind one for this call id and store
        // it, so completion, cancellation and later cleanup all use the same token.
        val token = binding.token ?: bindLocked(callId).also { binding.token = it }
        // Marking the token admitted here is what terminalPriorityTicketLocked and
        // retainsIncomingSetup later require.
        token.locallyAdmitted = true
        // The advertisement is fetched under the lock during prepare but only sent on completion;
        // a rejection cancels the lower start and ends the call through failCurrentLocked.
        val advertisement = when (val local = delegate.localMediaKeyAdvertisement(callId)) {
            is LocalMediaKeyAdvertisementResult.Ready -> local.body
            is LocalMediaKeyAdvertisementResult.Rejected -> {
                lower.cancel()
                return PreparedCallOperation(
                    OutgoingCallStartResult.Failed(
                        code = local.code,
                        retryable = false,
                        state = failCurrentLocked(token)
                    )
                )
            }
        }
        // localResult already reports Started, before anything was sent; complete runs
        // completeOutgoingStart and cancel rolls back and fails the token.
        return PreparedCallOperation(
            localResult = started,
            operation = { completeOutgoingStart(lower, token, peerAccountId.value, started, advertisement) },
            onCancelled = { cancelOutgoingThenFailCancelled(lower, token) },
        )
    }

    /** Termine l'opération préparée, envoie l'annonce de clé média puis fixe l'état de l'appel sous verrou. */
    private suspend fun completeOutgoingStart(
        operation: PreparedCallOperation<OutgoingCallStartResult>,
        token: LiveToken,
        peer: String,
        started: OutgoingCallStartResult,
        advertisement: CallSignalBody.MediaKeyAdvertisement,
    ): OutgoingCallStartResult {
        // An exception from completing the lower start, other than cancellation, fails the call
        // and is reported as CALL_START_COMPLETION_FAILED.
        val completed = try {
            operation.complete()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            return mutex.withLock {
                OutgoingCallStartResult.Failed(
                    code = "CALL_START_COMPLETION_FAILED",
                    retryable = false,
                    state = failCurrentLocked(token),
                )
            }
        }
        // A completion that is not Started is returned after cleanup, and no advertisement is
        // sent.
        if (completed !is OutgoingCallStartResult.Started) {
            guardedCleanup(token)
            return completed
        }
        // Skips the send if another call took over while the lower start completed.
        if (!tokenCurrent(token)) return staleOutgoing()

        // Sent outside the lock so the transport can suspend without blocking other entry points;
        // safeAdvertisement turns exceptions into a Failed dispatch.
        val sent = safeAdvertisement { sendAdvertisementOutgoing(token, peer, started, advertisement) }
        return mutex.withLock {
            // Checked again because the send suspended without the lock.
            if (!isCurrentLocked(token)) return@withLock staleOutgoingLocked()
            when (sent) {
                AutomaticMediaKeyDispatchResult.Sent -> {
                    // Only a successful send completes both readiness gates with true, releasing
                    // remote events and controls waiting in readyLocal, prepareAfterReadiness or
                    // beginReadyControlLocked.
                    readyLocked(token)
                    completed
                }
                is AutomaticMediaKeyDispatchResult.Failed -> {
                    val state = failCurrentLocked(token)
                    OutgoingCallStartResult.Failed(sent.code, retryable = false, state = state)
                }
            }
        }
    }

    /** Annule l'opération préparée puis signale l'annulation du jeton, y compris lorsque l'annulation échoue. */
    private suspend fun cancelOutgoingThenFailCancelled(
        operation: PreparedCallOperation<OutgoingCallStartResult>,
        token: LiveToken,
    ) {
        try {
            operation.cancel()
        } catch (failure: Throwable) {
            failCancelled(token)
            throw failure
        }
        failCancelled(token)
    }

    private suspend fun sendAdvertisementOutgoing(
        token: LiveToken,
        peer: String,
        started: OutgoingCallStartResult,
        advertisement: CallSignalBody.MediaKeyAdvertisement,
    ): AutomaticMediaKeyDispatchResult {
        // decorateOutgoingLocked only passes the Started result it checked, so this cast holds;
        // the transport gets the recipient devices and trust level admitted for this call.
        started as OutgoingCallStartResult.Started
        return transport.sendOutgoing(
            context = token.transportContext,
            peerAccountId = peer,
            admittedDeviceIds = started.recipientDeviceIds,
            admittedTrust = started.trustLevel,
            advertisement = advertisement,
        )
    }

    /** Prepared-offer rollback: cancel the offer operation, then fail the token as cancelled. */
    private suspend fun cancelOfferThenFailCancelled(
        operation: PreparedCallOperation<IncomingCallOfferResult>,
        token: LiveToken,
    ) {
        // The token is failed whether or not the cancel succeeds; a cancel failure is rethrown afterwards.
        try {
            operation.cancel()
        } catch (error: Throwable) {
            failCancelled(token)
            throw error
        }
        failCancelled(token)
    }

    /**
     * Load phase of accepting an invitation-backed call. It waits for control readiness and claims
     * the decision, records the answer in the invitation store, fetches the local advertisement,
     * sends it, and finally begins the delegate's accept. The lock is released between these steps
     * because each of them may suspend. The claim from beginRecoverableAcceptLocked is checked at
     * every re-entry, so a cleanup or a newer token makes this load stale.
     */
    private suspend fun loadRecoverableAccept(
        token: LiveToken,
        claim: Any,
        onSelected: (CallPreparation<IncomingCallLocalControlResult>) -> Unit,
    ): LoadedCallPreparation<IncomingCallLocalControlResult> {
        // Suspends without the lock until the offer's completion opened control readiness, or
        // invalidation completed it with false.
        val controlReady = token.controlReadiness.await()
        // The answer claim is compared by identity, not by equality.
        val canDecide = mutex.withLock {
            if (!controlReady || !isCurrentLocked(token) || token.answerClaim !== claim) {
                false
            } else if (delegate.currentState().phase !== CallPhase.INCOMING_RINGING) {
                false
            } else {
                // From here on, cancelling the accept fails the call instead of just releasing the
                // claim, because the invitation store is about to be asked to record the answer.
                token.answerDecisionStarted = true
                true
            }
        }
        if (!canDecide) {
            return staleAcceptPreparation().load()
        }

        // decideAnswered runs outside the lock. A false result means the invitation had already
        // expired or been decided, and both that and an exception fail the call.
        val stillValid = try {
            invitations!!.decideAnswered(token.invitation!!)
        } catch (cause: CancellationException) {
            throw cause
        } catch (failure: Exception) {
            val rejected = mutex.withLock {
                CallPreparation.immediate<IncomingCallLocalControlResult>(
                    PreparedCallOperation(
                        localResult = IncomingCallLocalControlResult.Failed(
                            code = "CALL_INVITATION_DECISION_FAILED",
                            retryable = false,
                            state = failCurrentLocked(token)
                        )
                    )
                )
            }
            return rejected.load()
        }
        if (!stillValid) {
            val rejected = mutex.withLock {
                CallPreparation.immediate<IncomingCallLocalControlResult>(
                    PreparedCallOperation(
                        localResult = IncomingCallLocalControlResult.Rejected(
                            code = "CALL_INVITATION_EXPIRED_OR_DECIDED",
                            state = failCurrentLocked(token)
                        )
                    )
                )
            }
            return rejected.load()
        }

        // Re-checked after the store call; the Ringing result stored by
        // decorateRecoverableOfferLocked supplies the admitted devices and trust level for the
        // send.
        val input = mutex.withLock {
            if (!isCurrentLocked(token) || token.answerClaim !== claim) {
                return@withLock null
            }
            val incomingTransition = token.incomingRinging
            val advertisement = delegate.localMediaKeyAdvertisement(token.callId)
            if (incomingTransition != null && advertisement is LocalMediaKeyAdvertisementResult.Ready) {
                incomingTransition to advertisement.body
            } else {
                // A missing Ringing result or a rejected local key fails the call, and the caller
                // then receives a stale preparation rather than the key's rejection code.
                failCurrentLocked(token)
                null
            }
        } ?: return staleAcceptPreparation().load()

        // The media key advertisement is sent outside the lock.
        val advertisement = safeAdvertisement { sendRecoverableAdvertisement(token, input) }

        return mutex.withLock {
            if (!isCurrentLocked(token) || token.answerClaim !== claim) {
                return@withLock CallPreparation.immediate<IncomingCallLocalControlResult>(
                    PreparedCallOperation(
                        localResult = IncomingCallLocalControlResult.Rejected(
                            code = "CALL_OPERATION_STALE",
                            state = delegate.currentState()
                        )
                    )
                )
            }
            // The deadline is checked again after the send, since it may have run for a while; a
            // null from remainingMillis counts as expired.
            val deadline = token.invitation!!
            if (invitations!!.remainingMillis(deadline) == null) {
                return@withLock CallPreparation.immediate<IncomingCallLocalControlResult>(
                    PreparedCallOperation(
                        localResult = IncomingCallLocalControlResult.Rejected(
                            code = "CALL_INVITATION_EXPIRED",
                            state = failCurrentLocked(token)
                        )
                    )
                )
            }
            val result = when (advertisement) {
                is AutomaticMediaKeyDispatchResult.Failed ->
                    CallPreparation.immediate<IncomingCallLocalControlResult>(
                        PreparedCallOperation(
                            localResult = IncomingCallLocalControlResult.Failed(
                                advertisement.code,
                                false,
                                failCurrentLocked(token)
                            )
                        )
                    )
                AutomaticMediaKeyDispatchResult.Sent -> {
                    // Readiness opens before the delegate's accept begins; waiters in readyLocal
                    // resume once this lock is released.
                    readyLocked(token)
                    // initial = false reuses the current token, and deadlineLease makes isCurrent
                    // and prepare check the invitation deadline again.
                    wrapPreparationLocked(
                        delegate.beginAcceptIncoming(token.callId),
                        false,
                        committed = { it is IncomingCallLocalControlResult.Applied },
                        stale = {
                            IncomingCallLocalControlResult.Rejected("CALL_OPERATION_STALE", it)
                        },
                        deadlineLease = token.invitation,
                        decorate = { lower, binding -> decorateRecoverableAccept(lower, binding, token) }
                    )
                }
            }
            // Only a preparation built in this final block is recorded; every earlier return leaves
            // the selection untouched.
            onSelected(result)
            result
        }.load()
    }

    /**
     * The invitation's sender is passed as offerSender, together with the devices and trust level
     * from the stored Ringing result.
     */
    private suspend fun sendRecoverableAdvertisement(
        token: LiveToken,
        input: Pair<IncomingCallOfferResult.Ringing, CallSignalBody.MediaKeyAdvertisement>,
    ): AutomaticMediaKeyDispatchResult = transport.sendIncoming(
        context = token.transportContext,
        offerSender = token.invitation!!.sender,
        admittedDeviceIds = input.first.activePeerDeviceIds,
        admittedTrust = input.first.trustLevel,
        advertisement = input.second,
    )

    /**
     * Adapter that matches the decorate lambda's shape; all the work is in
     * decorateRecoverableAnswerLocked.
     */
    private suspend fun decorateRecoverableAccept(
        lower: PreparedCallOperation<IncomingCallLocalControlResult>,
        binding: PreparationBinding,
        token: LiveToken,
    ): PreparedCallOperation<IncomingCallLocalControlResult> = decorateRecoverableAnswerLocked(
        lower = lower,
        binding = binding,
        token = token,
    )

    /**
     * Completes an accept that was wrapped by decorateRecoverableAnswerLocked, then flushes queued
     * local ICE and cleans up.
     */
    private suspend fun completeRecoverableAnswer(
        lower: PreparedCallOperation<IncomingCallLocalControlResult>,
        token: LiveToken,
        binding: PreparationBinding,
    ): IncomingCallLocalControlResult {
        val completed = lower.complete()

        // After an Applied answer the token is marked answer-complete, so new local ICE goes
        // straight to the delegate, and candidates queued before that are flushed in order.
        if (completed is IncomingCallLocalControlResult.Applied) {
            mutex.withLock {
                if (isCurrentLocked(token)) {
                    token.incomingAnswerComplete = true
                }
            }
            flushIncomingIce(token)
        }

        // Cleanup runs whatever the outcome, but only affects the binding's token if it is still
        // active.
        guardedCleanup(binding.token)

        // An applied answer whose token is no longer current is reported as stale.
        return mutex.withLock {
            if (completed is IncomingCallLocalControlResult.Applied && !isCurrentLocked(token)) {
                IncomingCallLocalControlResult.Rejected(
                    "CALL_OPERATION_STALE",
                    delegate.currentState(),
                )
            } else {
                completed
            }
        }
    }

    /**
     * finally is used here, so the token is failed and any throwable from cancel propagates
     * unchanged.
     */
    private suspend fun cancelRecoverableAnswer(
        lower: PreparedCallOperation<IncomingCallLocalControlResult>,
        token: LiveToken,
    ) {
        try {
            lower.cancel()
        } finally {
            failCancelled(token)
        }
    }

    /**
     * Remote answers get no extra steps; only cleanup after completion is attached.
     */
    private suspend fun trackRemoteAnswerLocked(
        lower: PreparedCallOperation<CallCoordinatorEventResult>,
        binding: PreparationBinding,
    ): PreparedCallOperation<CallCoordinatorEventResult> = trackedLocked(
        token = binding.token,
        operation = lower,
    )

    /**
     * Completion for an offer without an invitation. It completes the lower offer and sends the
     * local advertisement to the sender's admitted devices outside the lock. On success it opens
     * both readiness gates. A failed send rejects the offer permanently and ends the call.
     */
    private suspend fun completeDecoratedOffer(
        lower: PreparedCallOperation<IncomingCallOfferResult>,
        token: LiveToken,
        sender: MessagingDeviceAddress,
        callId: CallId,
        ringing: IncomingCallOfferResult,
        advertisement: CallSignalBody.MediaKeyAdvertisement,
    ): IncomingCallOfferResult {
        // A failed completion rejects the offer right away, without the cleanup below.
        val completed = try { lower.complete() } catch (cause: CancellationException) {
            throw cause
        } catch (e: Exception) { return mutex.withLock { IncomingCallOfferResult.Rejected("CALL_OFFER_COMPLETION_FAILED", true, failCurrentLocked(token)) } }
        if (completed !is IncomingCallOfferResult.Ringing) { guardedCleanup(token); return completed }
        if (!tokenCurrent(token)) return staleOffer(sender, callId)
        val sent = safeAdvertisement { sendIncomingAdvertisement(token, sender, ringing, advertisement) }
        return mutex.withLock {
            if (!isCurrentLocked(token)) return@withLock staleOfferLocked(sender, callId)
            when (sent) { AutomaticMediaKeyDispatchResult.Sent -> { readyLocked(token); completed }; is AutomaticMediaKeyDispatchResult.Failed -> IncomingCallOfferResult.Rejected(sent.code, true, failCurrentLocked(token)) }
        }
    }

    private suspend fun sendIncomingAdvertisement(
        token: LiveToken,
        address: MessagingDeviceAddress,
        result: IncomingCallOfferResult,
        advertisement: CallSignalBody.MediaKeyAdvertisement,
    ): AutomaticMediaKeyDispatchResult {
        // decorateOfferLocked passes the Ringing localResult it checked, so this cast holds.
        val ringing = result as IncomingCallOfferResult.Ringing
        return transport.sendIncoming(
            token.transportContext,
            address,
            ringing.activePeerDeviceIds,
            ringing.trustLevel,
            advertisement,
        )
    }

    // Answers a recoverable remote offer. The offer is rejected under the lock when there is no
    // invitation store, no offer body or no matching lease. A stored invitation that is no longer
    // pending is rejected. Otherwise the call is prepared and completed.
    override suspend fun onRecoverableRemoteOffer(
        signal: DurableIncomingCallSignal,
        lease: IncomingCallInvitationLease,
    ): IncomingCallOfferResult {
        val store = invitations
        val body = signal.frame.body as? CallSignalBody.Offer
        if (store == null || body == null || !store.matches(lease, signal)) {
            return mutex.withLock {
                IncomingCallOfferResult.Rejected(
                    "CALL_INVITATION_CAPABILITY_REQUIRED",
                    true,
                    delegate.currentState(),
                )
            }
        }
        // A store read failure becomes a retryable Failed result, while an invitation that is no
        // longer pending becomes a permanent rejection; cancellation is rethrown.
        val pending = try {
            store.isPending(lease)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }
        if (pending == null) {
            return IncomingCallOfferResult.Failed(
                "CALL_INVITATION_READ_FAILED",
                true,
                currentState(),
            )
        }
        if (!pending) {
            return IncomingCallOfferResult.Rejected(
                "CALL_INVITATION_EXPIRED",
                true,
                currentState(),
            )
        }
        // The lease travels through wrapPreparationLocked to the new token, and prepareWrapped
        // checks isPending again, because time passes between this check and prepare.
        return beginBoundRemoteOffer(
            signal.sender,
            signal.frame.callId,
            body.mediaMode,
            body.sessionDescription,
            lease,
        ).load().prepare().complete()
    }

    /**
     * True only while an admitted token is ringing for this exact frame: the same call id, the
     * same sender on signal, frame and lease, the lease's local address as recipient, and a
     * recoverable setup body. The store's pending flag is then read outside the lock.
     */
    override suspend fun retainsIncomingSetup(signal: DurableIncomingCallSignal): Boolean {
        val store = invitations ?: return false
        val invitation = mutex.withLock {
            val state = delegate.currentState()
            val token = activeToken
            token?.invitation?.takeIf { lease ->
                val frame = signal.frame
                token.locallyAdmitted &&
                    state.phase == CallPhase.INCOMING_RINGING &&
                    state.callId == frame.callId &&
                    lease.sender == signal.sender &&
                    signal.sender == frame.sender &&
                    lease.localAddress == frame.recipient &&
                    frame.body.isRecoverableInvitationSetup()
            }
        } ?: return false
        return store.isPending(invitation)
    }

    /**
     * With an invitation store configured, this always ends in the capability rejection from
     * beginRemoteOffer.
     */
    override suspend fun onRemoteOffer(
        sender: MessagingDeviceAddress,
        callId: CallId,
        mediaMode: CallMediaMode,
        sessionDescription: String,
    ): IncomingCallOfferResult = beginRemoteOffer(sender, callId, mediaMode, sessionDescription).load().prepare().complete()

    public suspend fun beginRemoteOffer(
        sender: MessagingDeviceAddress,
        callId: CallId,
        mediaMode: CallMediaMode,
        sessionDescription: String,
    ): CallPreparation<IncomingCallOfferResult> {
        // With an invitation store configured, offers that arrive without an invitation are rejected.
        if (invitations != null) {
            return CallPreparation.immediate(
                PreparedCallOperation(
                    IncomingCallOfferResult.Rejected(
                        "CALL_INVITATION_CAPABILITY_REQUIRED",
                        true,
                        currentState(),
                    ),
                ),
            )
        }
        // Without a store the offer carries no invitation and takes the direct advertisement path
        // in decorateOfferLocked.
        return beginBoundRemoteOffer(
            sender,
            callId,
            mediaMode,
            sessionDescription,
            null,
        )
    }

    private suspend fun beginBoundRemoteOffer(
        sender: MessagingDeviceAddress,
        callId: CallId,
        mediaMode: CallMediaMode,
        sessionDescription: String,
        invitationLease: IncomingCallInvitationLease?,
    ): CallPreparation<IncomingCallOfferResult> = mutex.withLock {
        // A retiring runtime refuses the offer and reports the delegate's current state.
        if (retirementLease != null) {
            val state = delegate.currentState()
            return@withLock CallPreparation.immediate(
                PreparedCallOperation(
                    IncomingCallOfferResult.Failed(
                        code = "CALL_RUNTIME_RETIRING",
                        retryable = true,
                        state = state,
                    ),
                ),
            )
        }
        // The delegate's offer is begun under the lock. With initial = true, a reserved call id
        // binds a fresh token, and for recoverable offers the invitation is attached to it at
        // once.
        val preparation = delegate.beginRemoteOffer(
            sender = sender,
            callId = callId,
            mediaMode = mediaMode,
            sessionDescription = sessionDescription,
        )
        wrapPreparationLocked(
            source = preparation,
            initial = true,
            committed = { result -> result is IncomingCallOfferResult.Ringing },
            stale = { state ->
                IncomingCallOfferResult.Rejected(
                    code = "CALL_OPERATION_STALE",
                    permanent = true,
                    state = state,
                )
            },
            invitation = invitationLease,
        ) { lower, binding -> decorateOfferLocked(lower, binding, sender, callId) }
    }

    private suspend fun decorateOfferLocked(
        lower: PreparedCallOperation<IncomingCallOfferResult>,
        binding: PreparationBinding,
        sender: MessagingDeviceAddress,
        callId: CallId,
    ): PreparedCallOperation<IncomingCallOfferResult> {
        val lowerResult = lower.localResult
        // A non-ringing result admitted no call: cleanup runs now, and again after completion
        // through trackedLocked.
        if (lowerResult !is IncomingCallOfferResult.Ringing) {
            cleanupTerminalLocked()
            return trackedLocked(binding.token, lower)
        }
        val token = binding.token ?: bindLocked(callId).also { binding.token = it }
        token.locallyAdmitted = true
        // Copying from the binding also covers a token bound just above, which
        // wrapPreparationLocked never saw.
        token.invitation = binding.invitation
        return when {
            // Invitation-backed offers defer the advertisement until the call is accepted; other
            // offers fetch it now and send it while completing.
            token.invitation != null -> {
                decorateRecoverableOfferLocked(lower, token, lowerResult, sender)
            }

            else -> when (val local = delegate.localMediaKeyAdvertisement(callId)) {
            is LocalMediaKeyAdvertisementResult.Rejected -> {
                // Cancel the lower operation before rejecting; the rejection is permanent.
                lower.cancel()
                PreparedCallOperation(
                    IncomingCallOfferResult.Rejected(
                        local.code,
                        permanent = true,
                        failCurrentLocked(token),
                    ),
                )
            }

            is LocalMediaKeyAdvertisementResult.Ready -> {
                val advertisement = local.body
                PreparedCallOperation(
                    localResult = lowerResult,
                    operation = {
                        completeDecoratedOffer(lower, token, sender, callId, lowerResult, advertisement)
                    },
                    onCancelled = {
                        cancelOfferThenFailCancelled(lower, token)
                    },
                )
            }
            }
        }
    }

    private suspend fun decorateRecoverableOfferLocked(
        lower: PreparedCallOperation<IncomingCallOfferResult>,
        token: LiveToken,
        lowerResult: IncomingCallOfferResult.Ringing,
        sender: MessagingDeviceAddress,
    ): PreparedCallOperation<IncomingCallOfferResult> {
        // Kept on the token so that loadRecoverableAccept can later address the advertisement with
        // the devices and trust level admitted for this offer.
        token.incomingRinging = lowerResult
        // Completion checks the invitation and trust and takes the runtime mutex itself.
        return PreparedCallOperation(
            localResult = lowerResult,
            operation = {
                decorateRecoverableOffer(lower, token, sender, lowerResult)
            },
            onCancelled = {
                cancelRecoverableOffer(lower, token)
            },
        )
    }

    suspend fun notifyIncomingRinging(callId: CallId): IncomingCallLocalControlResult =
        prepareNotifyIncomingRinging(callId).complete()

    // Incoming-call operations that prepare, accept and begin accepting a ringing call under the mutex.
    suspend fun prepareNotifyIncomingRinging(
        callId: CallId,
    ): PreparedCallOperation<IncomingCallLocalControlResult> {
        // A call that is already ringing waits for readiness; any other state is handed straight to the delegate.
        val notAdmitted = mutex.withLock {
            val current = delegate.currentState()
            if (current.callId == callId && current.phase == CallPhase.INCOMING_RINGING) {
                null
            } else {
                // Outside the ringing case the delegate decides the outcome directly, and cleanup
                // runs in the same critical section.
                delegate.prepareNotifyIncomingRinging(callId).also { cleanupTerminalLocked() }
            }
        }
        if (notAdmitted != null) return notAdmitted
        // For the ringing call the provisional result is Applied with the state at prepare time.
        // Passing false means control readiness is enough, so an invitation-backed call that has
        // not sent its key yet is not held back.
        return prepareAfterReadiness(
            callId,
            { IncomingCallLocalControlResult.Applied(it) },
            { IncomingCallLocalControlResult.Rejected("CALL_OPERATION_STALE", it) },
            false,
        ) {
            delegate.prepareNotifyIncomingRinging(callId)
        }
    }

    suspend fun acceptIncoming(callId: CallId): IncomingCallLocalControlResult =
        prepareAcceptIncoming(callId).complete()

    suspend fun beginAcceptIncoming(
        callId: CallId,
    ): CallPreparation<IncomingCallLocalControlResult> =
        mutex.withLock {
            beginAcceptIncomingLocked(callId)
        }

    // Rejects the accept when the call's control generation no longer matches the caller's view.
    suspend fun beginAcceptIncomingIfCurrent(callId: CallId, expectedGeneration: Long): CallPreparation<IncomingCallLocalControlResult> = mutex.withLock {
        if (!controlMatchesLocked(callId, expectedGeneration)) return@withLock CallPreparation.immediate(
            PreparedCallOperation(IncomingCallLocalControlResult.Rejected("CALL_CONTROL_STALE", delegate.currentState()))
        )
        beginAcceptIncomingLocked(callId)
    }

    // Uses the recoverable path only when the active token belongs to this call and carries an invitation.
    private suspend fun beginAcceptIncomingLocked(callId: CallId): CallPreparation<IncomingCallLocalControlResult> {
        // Retirement is checked before choosing the recoverable or plain path, so both refuse
        // while a lease is held.
        if (retirementLease != null) return CallPreparation.immediate(
            PreparedCallOperation(IncomingCallLocalControlResult.Rejected("CALL_RUNTIME_RETIRING", delegate.currentState()))
        )
        val token = activeToken?.takeIf { it.callId == callId && it.invitation != null }
        return if (token != null) beginRecoverableAcceptLocked(token) else beginAcceptLocked(callId)
    }

    private suspend fun beginRecoverableAcceptLocked(
        token: LiveToken,
    ): CallPreparation<IncomingCallLocalControlResult> {
        val state = delegate.currentState()
        // Only one answer claim at a time: a second accept while the first still holds the claim
        // gets CALL_ANSWER_NOT_AVAILABLE.
        if (
            state.callId != token.callId ||
            state.phase != CallPhase.INCOMING_RINGING ||
            token.answerClaim != null
        ) {
            return CallPreparation.immediate(
                PreparedCallOperation(
                    IncomingCallLocalControlResult.Rejected(
                        code = "CALL_ANSWER_NOT_AVAILABLE",
                        state = state,
                    ),
                )
            )
        }
        // The claim marks this preparation so cleanup only releases an answer it still owns.
        val claim = Any()
        token.answerClaim = claim
        var selected: CallPreparation<IncomingCallLocalControlResult>? = null
        // The preparation reports the current ringing state as reserved, loads through
        // loadRecoverableAccept, and runs the third lambda when it is cancelled.
        return CallPreparation(
            state,
            {
                loadRecoverableAccept(token, claim) { selected = it }
            },
            cleanup@{
                // Three outcomes: a token or claim that no longer matches does nothing; a claim
                // whose decision has not started is released, so a later accept can claim again;
                // once the decision started, the selected preparation is cancelled and the call is
                // failed.
                val cleanup = mutex.withLock {
                    if (activeToken === token && token.answerClaim === claim) {
                        if (!token.answerDecisionStarted) {
                            token.answerClaim = null
                            null
                        } else {
                            selected to true
                        }
                    } else {
                        null
                    }
                } ?: return@cleanup
                // selected is still null when load never reached its final step; failCancelled
                // runs even if cancelling the selected preparation throws.
                try {
                    cleanup.first?.cancel()
                } finally {
                    failCancelled(token)
                }
            },
        )
    }

    private suspend fun staleAcceptPreparation(): CallPreparation<IncomingCallLocalControlResult> =
        mutex.withLock {
            CallPreparation.immediate(
                PreparedCallOperation(
                    IncomingCallLocalControlResult.Rejected(
                        code = "CALL_OPERATION_STALE",
                        state = delegate.currentState(),
                    ),
                )
            )
        }

    /**
     * Used by both the recoverable and the plain accept. Completion flushes queued local ICE after
     * an Applied answer, and cancel fails the token.
     */
    private fun decorateRecoverableAnswerLocked(
        lower: PreparedCallOperation<IncomingCallLocalControlResult>,
        binding: PreparationBinding,
        token: LiveToken,
    ): PreparedCallOperation<IncomingCallLocalControlResult> =
        PreparedCallOperation(
            localResult = lower.localResult,
            operation = {
                completeRecoverableAnswer(lower, token, binding)
            },
            onCancelled = {
                cancelRecoverableAnswer(lower, token)
            },
        )

    private suspend fun beginAcceptLocked(callId: CallId): CallPreparation<IncomingCallLocalControlResult> =
        beginReadyControlLocked(
            callId,
            { it.phase == CallPhase.INCOMING_RINGING },
            {
                // WRONG_CALL when the delegate is on another call or none, ILLEGAL_TRANSITION when
                // it is this call but not ringing.
                IncomingCallLocalControlResult.Rejected(
                    if (it.callId != callId) "WRONG_CALL" else "ILLEGAL_TRANSITION",
                    it,
                )
            },
            { IncomingCallLocalControlResult.Rejected("CALL_OPERATION_STALE", it) },
        ) {
            wrapPreparationLocked(
                delegate.beginAcceptIncoming(callId),
                false,
                { it is IncomingCallLocalControlResult.Applied },
                { IncomingCallLocalControlResult.Rejected("CALL_OPERATION_STALE", it) },
            ) { lower, binding ->
                decorateRecoverableAnswerLocked(lower, binding, checkNotNull(activeToken))
            }
        }

    // While the live call is still ringing and not yet advertised, the accept is deferred:
    // the returned operation starts it on complete and rolls it back on cancel.
    suspend fun prepareAcceptIncoming(callId: CallId): PreparedCallOperation<IncomingCallLocalControlResult> {
        val pending = mutex.withLock {
            val state = delegate.currentState()
            activeToken?.takeIf {
                state.callId?.equals(callId) == true &&
                    state.phase == CallPhase.INCOMING_RINGING &&
                    it.callId == callId &&
                    !it.advertisementReady
            }?.let { it to state }
        }
        // Only without an invitation store; with one, the request falls through to
        // beginAcceptIncoming.
        if (pending != null && invitations == null) {
            val (token, state) = pending
            // Set once the deferred accept has started, so cancel can undo it.
            var preparation: CallPreparation<IncomingCallLocalControlResult>? = null
            // localResult reports Applied at once with the ringing state, although the delegate's
            // accept has not begun yet.
            return PreparedCallOperation(
                IncomingCallLocalControlResult.Applied(state),
                {
                    val plan = mutex.withLock {
                        // A token replaced before completion makes the deferred accept stale,
                        // instead of accepting another call.
                        if (activeToken !== token) {
                            CallPreparation.immediate(
                                PreparedCallOperation(IncomingCallLocalControlResult.Rejected("CALL_OPERATION_STALE", delegate.currentState())),
                            )
                        } else {
                            // beginAcceptLocked may itself defer until the advertisement is ready,
                            // through beginReadyControlLocked.
                            beginAcceptLocked(callId).also { preparation = it }
                        }
                    }
                    plan.load().prepare().complete()
                },
                {
                    // preparation is null when cancel comes before complete; the token is failed
                    // either way.
                    val plan = mutex.withLock { preparation }
                    try {
                        plan?.cancel()
                    } finally {
                        failCancelled(token)
                    }
                },
            )
        }
        // Every other case goes through the begin path, which rejects, waits or starts as
        // beginAcceptIncomingLocked decides.
        return beginAcceptIncoming(callId).load().prepare()
    }

    suspend fun rejectIncoming(
        callId: CallId,
        reason: CallRejectReason = CallRejectReason.DECLINED,
    ): IncomingCallLocalControlResult {
        return prepareRejectIncoming(callId, reason).complete()
    }

    /**
     * NonCancellable keeps the delegate preparation and its cleanup together under the lock even
     * if the caller is cancelled; the caller completes the returned operation.
     */
    suspend fun prepareRejectIncoming(
        callId: CallId,
        reason: CallRejectReason = CallRejectReason.DECLINED,
    ): PreparedCallOperation<IncomingCallLocalControlResult> = withContext(NonCancellable) {
        mutex.withLock {
            prepareRejectIncomingLocked(callId, reason)
        }
    }

    // Rejects only while the call still matches the expected generation; otherwise reports a stale control.
    suspend fun rejectIncomingIfCurrent(
        callId: CallId,
        expectedGeneration: Long,
        reason: CallRejectReason = CallRejectReason.DECLINED,
    ): IncomingCallLocalControlResult {
        return withContext(NonCancellable) {
                mutex.withLock {
                    if (!controlMatchesLocked(callId, expectedGeneration)) {
                        return@withLock PreparedCallOperation(
                            IncomingCallLocalControlResult.Rejected(
                                "CALL_CONTROL_STALE",
                                delegate.currentState(),
                            ),
                        )
                    }
                    prepareRejectIncomingLocked(callId, reason)
                }
            }
            .complete()
    }

    /**
     * The token is read before the delegate call because cleanupTerminalLocked may clear
     * activeToken; trackedLocked later cleans up only if that same token is still active.
     */
    private suspend fun prepareRejectIncomingLocked(
        callId: CallId,
        reason: CallRejectReason
    ): PreparedCallOperation<IncomingCallLocalControlResult> {
        val token = activeToken
        val prepared = delegate.prepareRejectIncoming(callId, reason)
        cleanupTerminalLocked()
        return trackedLocked(token, prepared)
    }

    /**
     * Remote events wait through readyLocal, whose default requireAdvertisement = false means only
     * control readiness is needed.
     */
    override suspend fun onRemoteRinging(callId: CallId): CallCoordinatorEventResult = readyLocal(
        callId,
        stale = { state -> CallCoordinatorEventResult.Rejected("CALL_OPERATION_STALE", state) }
    ) { delegate.onRemoteRinging(callId) }

    override suspend fun onRemoteRinging(
        sender: MessagingDeviceAddress,
        callId: CallId
    ): CallCoordinatorEventResult = readyLocal(
        callId,
        stale = { state -> CallCoordinatorEventResult.Rejected("CALL_OPERATION_STALE", state) }
    ) { delegate.onRemoteRinging(sender, callId) }

    /**
     * No generation check here; onTransportConnectedIfCurrent adds it.
     */
    suspend fun onTransportConnected(callId: CallId): CallCoordinatorEventResult = readyLocal(
        callId,
        stale = { state -> CallCoordinatorEventResult.Rejected("CALL_OPERATION_STALE", state) }
    ) { delegate.onTransportConnected(callId) }

    internal suspend fun onTransportConnectedIfCurrent(
        callId: CallId,
        expectedCallGeneration: Long
    ): CallCoordinatorEventResult = readyLocal(
        callId,
        stale = { state -> CallCoordinatorEventResult.Rejected("CALL_OPERATION_STALE", state) },
        expectedCallGeneration = expectedCallGeneration
    ) { delegate.onTransportConnected(callId) }

    // True only while the given call is still the live one of the expected transport generation.
    private suspend fun transportGenerationMatchesLocked(
        callId: CallId,
        expectedGeneration: Long
    ): Boolean {
        // Uses the reservation while the delegate is idle, so a call still being prepared already
        // counts as live for its generation.
        val state = stateOrReservationLocked()
        return expectedGeneration > 0 &&
            callGeneration == expectedGeneration &&
            state.callId == callId &&
            state.phase != CallPhase.IDLE &&
            state.phase != CallPhase.TERMINATED
    }

    /**
     * terminalLocal applies the failure under NonCancellable right away, without waiting for
     * readiness.
     */
    suspend fun transportFailed(callId: CallId): CallCoordinatorEventResult = terminalLocal {
        delegate.transportFailed(callId)
    }

    // Events are applied only while they still refer to the same live call and call generation.
    internal suspend fun transportFailedIfCurrent(callId: CallId, expectedCallGeneration: Long): CallCoordinatorEventResult {
        // Failure reports for another call, an idle or terminated call, or an older generation are
        // refused with CALL_TRANSPORT_FAILURE_STALE, carrying the state as seen with the
        // reservation.
        return mutex.withLock {
            val current = stateOrReservationLocked()
            if (
                current.callId != callId ||
                current.phase == CallPhase.IDLE ||
                current.phase == CallPhase.TERMINATED ||
                callGeneration != expectedCallGeneration
            ) {
                return@withLock CallCoordinatorEventResult.Rejected("CALL_TRANSPORT_FAILURE_STALE", current)
            }

            delegate.transportFailed(callId).also {
                cleanupTerminalLocked()
            }
        }
    }

    /**
     * Same guard as transportFailedIfCurrent, with its own stale code.
     */
    internal suspend fun securityChangedIfCurrent(callId: CallId, expectedCallGeneration: Long): CallCoordinatorEventResult {
        return mutex.withLock {
            val current = stateOrReservationLocked()
            if (
                current.callId != callId ||
                current.phase == CallPhase.IDLE ||
                current.phase == CallPhase.TERMINATED ||
                callGeneration != expectedCallGeneration
            ) {
                return@withLock CallCoordinatorEventResult.Rejected("CALL_SECURITY_CHANGE_STALE", current)
            }

            delegate.securityChanged(callId).also {
                cleanupTerminalLocked()
            }
        }
    }

    /**
     * The timer also names the phase it was armed for. Example: a timeout armed in
     * OUTGOING_DIALING is refused once the call has reached OUTGOING_RINGING, even with the same
     * id and generation.
     */
    suspend fun timedOut(
        callId: CallId,
        expectedPhase: CallPhase,
        expectedCallGeneration: Long,
    ): CallCoordinatorEventResult {
        return mutex.withLock {
            val current = stateOrReservationLocked()
            if (
                current.callId != callId ||
                current.phase != expectedPhase ||
                callGeneration != expectedCallGeneration
            ) {
                return@withLock CallCoordinatorEventResult.Rejected("CALL_TIMEOUT_STALE", current)
            }

            delegate.timedOut(callId).also {
                cleanupTerminalLocked()
            }
        }
    }

    /** Prepares the hangup under the mutex, then notifies the peer. */
    suspend fun hangup(callId: CallId): CallCoordinatorEventResult = prepareHangup(callId).notifyPeer()

    /** Runs the locked hangup preparation without being cancelled halfway. */
    internal suspend fun prepareHangup(callId: CallId): PreparedCallHangup =
        withContext(NonCancellable) {
            mutex.withLock {
                prepareHangupLocked(callId)
            }
        }

    /**
     * Atomically hangs up one exact control identity. If the caller observed an
     * old generation of the same call id, the prepare step returns a stale
     * rejection instead of preparing the hangup.
     */
    suspend fun hangupIfCurrent(
        callId: CallId,
        expectedGeneration: Long,
    ): CallCoordinatorEventResult = prepareHangupIfCurrent(callId, expectedGeneration).notifyPeer()

    /** Preparation keeps the identity check and the hangup preparation in one critical section. */
    internal suspend fun prepareHangupIfCurrent(
        callId: CallId,
        expectedGeneration: Long,
    ): PreparedCallHangup =
        withContext(NonCancellable) {
            mutex.withLock {
                if (!controlMatchesLocked(callId, expectedGeneration)) {
                    return@withLock PreparedCallHangup(
                        CallCoordinatorEventResult.Rejected("CALL_CONTROL_STALE", delegate.currentState()),
                    )
                }
                prepareHangupLocked(callId)
            }
        }

    /** Must be called with [mutex] held; cleans up terminal state after the delegate prepared the hangup. */
    private suspend fun prepareHangupLocked(callId: CallId): PreparedCallHangup {
        // The peer is notified by notifyPeer after this returns, outside the lock.
        val prepared = delegate.prepareHangup(callId)
        cleanupTerminalLocked()
        return prepared
    }

    /** Forwards a security change to the delegate as a terminal local action. */
    suspend fun securityChanged(callId: CallId): CallCoordinatorEventResult = terminalLocal { delegate.securityChanged(callId) }

    /**
     * Forwarded as a terminal action, so the token is dropped if the delegate ends up terminated,
     * or idle with nothing pending.
     */
    suspend fun reset(): CallCoordinatorEventResult = terminalLocal { delegate.reset() }

    suspend fun resetTerminated(expectedCallId: CallId): CallCoordinatorEventResult =
        terminalLocal { delegate.resetTerminated(expectedCallId) }

    // Resets only when the call control still matches the given generation; terminal cleanup
    // always runs after the reset, even when it fails.
    suspend fun resetTerminatedIfCurrent(
        callId: CallId,
        expectedGeneration: Long,
    ): CallCoordinatorEventResult = withContext(NonCancellable) {
        mutex.withLock {
            if (!controlMatchesLocked(callId, expectedGeneration)) {
                return@withLock CallCoordinatorEventResult.Rejected("CALL_CONTROL_STALE", delegate.currentState())
            }
            try {
                delegate.resetTerminated(callId)
            } finally {
                cleanupTerminalLocked()
            }
        }
    }

    /**
     * Remote rejects and hangups skip the readiness gates and apply even before the local key was
     * advertised.
     */
    override suspend fun onRemoteReject(
        callId: CallId,
    ): CallCoordinatorEventResult = terminalLocal { delegate.onRemoteReject(callId) }

    override suspend fun onRemoteReject(
        sender: MessagingDeviceAddress,
        callId: CallId,
    ): CallCoordinatorEventResult = terminalLocal { delegate.onRemoteReject(sender, callId) }

    override suspend fun onRemoteHangup(
        callId: CallId,
    ): CallCoordinatorEventResult = terminalLocal { delegate.onRemoteHangup(callId) }

    override suspend fun onRemoteHangup(
        sender: MessagingDeviceAddress,
        callId: CallId,
    ): CallCoordinatorEventResult = terminalLocal { delegate.onRemoteHangup(sender, callId) }

    override suspend fun onRemoteAnswer(
        callId: CallId,
        sessionDescription: String,
    ): CallCoordinatorEventResult {
        // This overload applies the answer as soon as control is ready, while the sender overload
        // goes through beginRemoteAnswer and the preparation phases.
        return readyLocal(callId, stale = { state -> CallCoordinatorEventResult.Rejected(code = "CALL_OPERATION_STALE", state = state) }) {
            delegate.onRemoteAnswer(callId, sessionDescription)
        }
    }

    override suspend fun onRemoteAnswer(
        sender: MessagingDeviceAddress,
        callId: CallId,
        sessionDescription: String,
    ): CallCoordinatorEventResult {
        return beginRemoteAnswer(sender, callId, sessionDescription)
            .load()
            .prepare()
            .complete()
    }

    /**
     * Starts the delegate's remote answer preparation under the call mutex, only while the
     * outgoing call is dialing or ringing.
     */
    suspend fun beginRemoteAnswer(
        sender: MessagingDeviceAddress,
        callId: CallId,
        sessionDescription: String,
    ): CallPreparation<CallCoordinatorEventResult> = mutex.withLock {
        // The same call in a phase other than dialing or ringing is ILLEGAL_TRANSITION; any other
        // or missing call id is WRONG_CALL.
        beginReadyControlLocked(
            callId = callId,
            allowed = { state ->
                state.phase == CallPhase.OUTGOING_DIALING ||
                    state.phase == CallPhase.OUTGOING_RINGING
            },
            rejected = { state ->
                CallCoordinatorEventResult.Rejected(
                    code = if (state.callId != null && callId.equals(state.callId)) {
                        "ILLEGAL_TRANSITION"
                    } else {
                        "WRONG_CALL"
                    },
                    state = state,
                )
            },
            stale = { state ->
                CallCoordinatorEventResult.Rejected(
                    code = "CALL_OPERATION_STALE",
                    state = state,
                )
            },
        ) {
            // No fresh token is bound here. A result counts as applied only when it is Applied,
            // and a stale outcome is rejected as CALL_OPERATION_STALE.
            wrapPreparationLocked(
                delegate.beginRemoteAnswer(sender, callId, sessionDescription),
                initial = false,
                committed = { result -> result is CallCoordinatorEventResult.Applied },
                stale = { state ->
                    CallCoordinatorEventResult.Rejected(
                        code = "CALL_OPERATION_STALE",
                        state = state,
                    )
                },
                decorate = { lower, binding -> trackRemoteAnswerLocked(lower, binding) },
            )
        }
    }

    override suspend fun onRemoteIceCandidate(
        sender: MessagingDeviceAddress,
        callId: CallId,
        candidate: CallSignalBody.IceCandidate,
    ): CallIceRuntimeResult {
        // Waits only for control readiness, so remote ICE can be applied before the local key was
        // sent.
        return readyLocal(callId, { CallIceRuntimeResult.Rejected("CALL_OPERATION_STALE") }, false) {
            delegate.onRemoteIceCandidate(sender, callId, candidate)
        }
    }

    override suspend fun onLocalIceCandidate(
        callId: CallId,
        candidate: CallSignalBody.IceCandidate,
    ): CallIceRuntimeResult = localIceCandidate(callId, candidate, expectedCallGeneration = null)

    internal suspend fun onLocalIceCandidateIfCurrent(
        callId: CallId,
        expectedCallGeneration: Long,
        candidate: CallSignalBody.IceCandidate,
    ): CallIceRuntimeResult = localIceCandidate(
        callId,
        candidate,
        expectedCallGeneration = expectedCallGeneration,
    )

    /**
     * Invitation-backed calls queue local ICE on the token until the answer completes. Any other
     * call goes through prepareAfterReadiness, which returns Buffered as a provisional result
     * while the advertisement is not ready and applies the candidate when completed.
     */
    private suspend fun localIceCandidate(
        callId: CallId,
        candidate: CallSignalBody.IceCandidate,
        expectedCallGeneration: Long?,
    ): CallIceRuntimeResult {
        val token = mutex.withLock {
            // The return inside withLock leaves both the lock and this function.
            if (expectedCallGeneration != null && !transportGenerationMatchesLocked(callId, expectedCallGeneration)) {
                return CallIceRuntimeResult.Rejected("CALL_OPERATION_STALE")
            }
            activeToken?.takeIf { it.callId == callId && it.invitation != null }
        } ?: return prepareAfterReadiness(
            callId = callId,
            provisional = ::localIceCandidateBuffered,
            stale = ::localIceCandidateRejected,
            expectedCallGeneration = expectedCallGeneration,
        ) { delegate.prepareLocalIceCandidate(callId, candidate) }.complete()
        // localIceSendMutex is taken before the runtime mutex, here and in flushIncomingIce, so a
        // new candidate cannot overtake queued ones that are being flushed.
        return token.localIceSendMutex.withLock {
            mutex.withLock {
                when {
                    (expectedCallGeneration != null && !transportGenerationMatchesLocked(callId, expectedCallGeneration)) ||
                        !isCurrentLocked(token) -> PreparedCallOperation(
                        CallIceRuntimeResult.Rejected("CALL_OPERATION_STALE"),
                    )

                    // Until the incoming answer is complete, local ICE is buffered on the token.
                    !token.incomingAnswerComplete -> {
                        // At most 256 candidates are queued; the 257th fails the whole call
                        // instead of being dropped.
                        if (token.pendingLocalIce.size >= 256) {
                            failCurrentLocked(token)
                            PreparedCallOperation(
                                CallIceRuntimeResult.Failed("CALL_INCOMING_ICE_CAPACITY", retryable = false),
                            )
                        } else {
                            token.pendingLocalIce.add(candidate)
                            PreparedCallOperation(CallIceRuntimeResult.Buffered)
                        }
                    }

                    else -> delegate.prepareLocalIceCandidate(callId, candidate)
                }
            }.complete()
        }
    }

    /**
     * Provisional result for a candidate whose send waits for readiness; the state argument is not
     * used.
     */
    private fun localIceCandidateBuffered(state: CallState): CallIceRuntimeResult {
        return CallIceRuntimeResult.Buffered
    }

    private fun localIceCandidateRejected(state: CallState): CallIceRuntimeResult {
        return CallIceRuntimeResult.Rejected("CALL_OPERATION_STALE")
    }

    private suspend fun flushIncomingIce(token: LiveToken) {
        token.localIceSendMutex.withLock {
            // Sends queued local candidates one at a time while the call stays current.
            while (true) {
                // Each candidate is dequeued and prepared under the lock but completed outside it;
                // the queue is cleared once the token is no longer current.
                val operation = mutex.withLock {
                    if (!isCurrentLocked(token) || !token.incomingAnswerComplete) {
                        token.pendingLocalIce.clear()
                        return
                    }
                    val nextCandidate = token.pendingLocalIce.removeFirstOrNull()
                        ?: return
                    delegate.prepareLocalIceCandidate(token.callId, nextCandidate)
                }
                // The first failed send stops the flush and cleans up; candidates still queued
                // stay on the token until invalidation clears them.
                if (operation.complete() is CallIceRuntimeResult.Failed) {
                    guardedCleanup(token)
                    return
                }
            }
        }
    }

    /**
     * The peer's key is accepted once control is ready, which for invitation-backed calls is
     * before the local key is sent.
     */
    override suspend fun onRemoteMediaKey(
        sender: MessagingDeviceAddress,
        callId: CallId,
        ephemeralPublicKey: ByteArray,
    ): CallMediaKeyRuntimeResult = readyLocal(
        callId = callId,
        stale = { CallMediaKeyRuntimeResult.Rejected("CALL_OPERATION_STALE") },
        requireAdvertisement = false,
    ) {
        delegate.onRemoteMediaKey(sender, callId, ephemeralPublicKey)
    }

    // Wraps call preparations so they are bound to a live token under the
    // runtime lock, and cancels a binding while cleaning up its terminal state.
    private fun <T> wrapPreparationLocked(
        source: CallPreparation<T>,
        initial: Boolean,
        committed: (T) -> Boolean,
        stale: (CallState) -> T,
        invitation: IncomingCallInvitationLease? = null,
        deadlineLease: IncomingCallInvitationLease? = null,
        decorate: suspend (PreparedCallOperation<T>, PreparationBinding) -> PreparedCallOperation<T>,
    ): CallPreparation<T> {
        val reserved = source.reservedState
        val reservedCallId = reserved?.callId
        // An initial preparation with a reserved call binds a fresh token; otherwise the
        // active token is reused only when it belongs to the reserved call (or none is reserved).
        val token = if (initial && reservedCallId != null) {
            bindLocked(reservedCallId)
        } else {
            activeToken?.takeIf { reservedCallId == null || it.callId == reservedCallId }
        }
        // Only initial preparations attach the invitation here; decorateOfferLocked copies it onto
        // tokens bound later.
        if (initial && invitation != null && token != null) {
            token.invitation = invitation
        }
        // The binding is the state shared by the load, prepare, cancel and platform-loss
        // callbacks; its token may be null here and filled in later by a decorate step.
        val binding = PreparationBinding(token, invitation)
        return CallPreparation(
            reserved,
            {
                try {
                    // Loading runs before taking the lock, so the mutex is not held while the
                    // lower preparation suspends.
                    val loaded = source.load()
                    LoadedCallPreparation(
                        requiresPlatform = loaded.requiresPlatform,
                        isCurrent = {
                            /*
                             * The whole check holds mutex, so activeToken and isCurrentLocked are read in one
                             * consistent state.
                             */
                            mutex.withLock {
                                val token = binding.token
                                // The preparation is still current only if the binding is live, its lease has time left
                                // and the preparation itself still reports being current.
                                when {
                                    binding.cancelled || token != null && activeToken != token -> false
                                    deadlineLease != null && invitations!!.remainingMillis(deadlineLease) == null -> false
                                    // Once the lower result committed, currency follows the token
                                    // instead of the lower preparation.
                                    binding.locallyPrepared && token != null -> isCurrentLocked(token)
                                    else -> loaded.isCurrent()
                                }
                            }
                        },
                        prepare = {
                            prepareWrapped(invitation, loaded, binding, stale, deadlineLease, committed, decorate)
                        },
                        onCancelled = {
                            cancelBinding(binding) {
                                loaded.cancel()
                            }
                        },
                        onPlatformLost = { platformLost(binding) },
                    )
                } catch (throwable: Throwable) {
                    try {
                        cancelBinding(binding) { source.cancel() }
                    } catch (cleanup: Throwable) {
                        throwable.addSuppressed(cleanup)
                    }
                    throw throwable
                }
            },
            { cancelBinding(binding) { source.cancel() } },
        )
    }

    /**
     * Prepare phase: the invitation's pending flag is read outside the lock. Under the lock,
     * cancelled or superseded bindings and expired deadlines are refused, the lower operation is
     * prepared, whether it committed is recorded, and decorate adds the media-key steps. Any
     * throwable cancels the binding and is rethrown.
     */
    private suspend fun <T> prepareWrapped(
        invitation: IncomingCallInvitationLease?,
        loaded: LoadedCallPreparation<T>,
        binding: PreparationBinding,
        stale: (CallState) -> T,
        deadlineLease: IncomingCallInvitationLease?,
        committed: (T) -> Boolean,
        decorate: suspend (PreparedCallOperation<T>, PreparationBinding) -> PreparedCallOperation<T>
    ): PreparedCallOperation<T> {
        try {
            // The invitation is no longer pending: drop the preparation and report the current state.
            if (invitation != null && invitations!!.isPending(invitation).not()) {
                loaded.cancel()
                return mutex.withLock {
                    binding.token
                        ?.takeIf { activeToken === it && it.locallyAdmitted }
                        ?.let { token -> failCurrentLocked(token) }
                    cleanupTerminalLocked()
                    PreparedCallOperation(stale(delegate.currentState()))
                }
            }
            return mutex.withLock {
                val currentToken = binding.token
                if (binding.cancelled ||
                    (currentToken != null && activeToken !== currentToken)
                ) {
                    loaded.cancel()
                    return@withLock PreparedCallOperation(stale(delegate.currentState()))
                }
                // The invitation deadline has passed.
                if (deadlineLease != null && invitations!!.remainingMillis(deadlineLease) == null) {
                    loaded.cancel()
                    currentToken?.let { token ->
                        if (token.locallyAdmitted) failCurrentLocked(token)
                    }
                    cleanupTerminalLocked()
                    return@withLock PreparedCallOperation(stale(delegate.currentState()))
                }
                val prepared = loaded.prepare()
                // locallyPrepared later decides whether cancelling fails the call or only cleans
                // up, and whether isCurrent follows the token.
                binding.locallyPrepared = committed(prepared.localResult)
                // Cleanup in the same section drops the token if the lower prepare or decorate
                // left the delegate terminated.
                decorate(prepared, binding).also { cleanupTerminalLocked() }
            }
        } catch (failure: Throwable) {
            try {
                cancelBinding(binding) { loaded.cancel() }
            } catch (cleanup: Throwable) {
                failure.addSuppressed(cleanup)
            }
            throw failure
        }
    }

    /**
     * Marks the binding cancelled before cancelling the lower operation, so a concurrent isCurrent
     * or prepare already sees it as stale. Afterwards, a still-active token whose binding
     * committed locally, or whose invitation answer decision started, fails the call; otherwise
     * cleanup runs only if that token is still active.
     */
    private suspend fun cancelBinding(binding: PreparationBinding, cancelLower: suspend () -> Unit) {
        withContext(NonCancellable) {
            mutex.withLock { binding.cancelled = true }
            try {
                cancelLower()
            } finally {
                mutex.withLock {
                    val token = binding.token
                    if (token == null || activeToken !== token ||
                        !binding.locallyPrepared && (token.invitation == null || !token.answerDecisionStarted)
                    ) {
                        if (activeToken === token) {
                            cleanupTerminalLocked()
                        }
                    } else {
                        // Failure of the current call is best effort while cancelling.
                        runCatching { failCurrentLocked(token) }
                    }
                }
            }
        }
    }

    /**
     * For a binding that is still current, losing the platform hangs the call up: the hangup is
     * prepared and cleaned up under the lock, and the peer is notified after the lock is released.
     * Cancelled or superseded bindings do nothing.
     */
    private suspend fun platformLost(binding: PreparationBinding) {
        val preparedHangup = mutex.withLock {
            val token = binding.token
            if (binding.cancelled || token == null || !isCurrentLocked(token)) return@withLock null
            val prepared = delegate.prepareHangup(token.callId)
            cleanupTerminalLocked()
            prepared
        }
        preparedHangup?.notifyPeer()
    }

    private suspend fun <T> beginReadyControlLocked(
        callId: CallId,
        allowed: (CallState) -> Boolean,
        rejected: (CallState) -> T,
        stale: (CallState) -> T,
        begin: suspend () -> CallPreparation<T>,
    ): CallPreparation<T> {
        // Refuses at once unless the delegate is on this call in an allowed phase. A call with no
        // token, or whose advertisement is already out, begins immediately.
        val current = delegate.currentState()
        if (current.callId?.equals(callId) != true || !allowed(current)) {
            return CallPreparation.immediate(PreparedCallOperation(rejected(current)))
        }
        val token = activeToken?.takeIf { it.callId.equals(callId) } ?: return begin()
        if (token.advertisementReady) return begin()
        // The advertisement is not ready yet: the control is started later, and the started
        // preparation is remembered so that a cancellation can reach it.
        var selected: CallPreparation<T>? = null
        return CallPreparation(
            current,
            {
                // Waits outside the lock; a false from invalidation or a replaced token gives a
                // stale result instead of starting the control.
                val ready = token.readiness.await()
                val next = mutex.withLock {
                    if (ready && isCurrentLocked(token = token)) {
                        // Remember the preparation that was actually started.
                        begin().also { selected = it }
                    } else {
                        val state = delegate.currentState()
                        CallPreparation.immediate(PreparedCallOperation(stale(state)))
                    }
                }
                next.load()
            },
            {
                // Read under the lock so a preparation stored by load is seen; cancelling
                // before load finds null and does nothing.
                val next = mutex.withLock { selected }
                next?.cancel()
            },
        )
    }

    /**
     * Delegate shutdown and cleanup run together under NonCancellable, so the token is dropped
     * even if shutdown throws.
     */
    internal suspend fun shutdownPreparations() {
        withContext(NonCancellable) {
            mutex.withLock {
                try {
                    delegate.shutdownPreparations()
                } finally {
                    cleanupTerminalLocked()
                }
            }
        }
    }

    // While the call is idle, a pending preparation counts as the current state.
    private suspend fun stateOrReservationLocked(): CallState {
        val current = delegate.currentState()
        if (current.phase != CallPhase.IDLE) return current
        return delegate.pendingPreparationSnapshot() ?: current
    }

    /**
     * Invalidating first completes the previous token's gates with false, so waiters on the old
     * call resume as stale before the new token exists. Example: after three binds callGeneration
     * is 3 and only the third token is active.
     */
    private fun bindLocked(callId: CallId): LiveToken {
        invalidateLocked()
        // Stops instead of wrapping around, because generations must keep rising to tell calls
        // apart.
        check(callGeneration < Long.MAX_VALUE) { "Call generation exhausted" }
        callGeneration += 1
        // transport.beginCall gives each call its own context, which invalidateLocked later passes
        // to transport.forget.
        val token = LiveToken(
            callId,
            transport.beginCall(callId),
        )
        activeToken = token
        return token
    }

    /**
     * Opens both gates, control readiness first; the check makes sure only the active token can be
     * made ready.
     */
    private fun readyLocked(token: LiveToken) {
        check(activeToken === token)
        controlReadyLocked(token)
        token.advertisementReady = true
        token.readiness.complete(true)
    }

    private fun controlReadyLocked(token: LiveToken) {
        check(activeToken === token)
        // A trust context is only taken when transport also implements LiveCallTrustContextSource;
        // otherwise it stays null.
        liveTrustContext = (transport as? LiveCallTrustContextSource)?.trustContextFor(token.callId)
        token.controlReady = true
        token.controlReadiness.complete(true)
    }

    /**
     * The token is detached before its gates complete. Completing an already completed deferred
     * has no effect, so a token that was ready keeps true; its waiters then fail the
     * isCurrentLocked check instead.
     */
    private fun invalidateLocked() {
        liveTrustContext = null
        val previous = activeToken
        activeToken = null
        previous?.readiness?.complete(false)
        previous?.controlReadiness?.complete(false)
        previous?.pendingLocalIce?.clear()
        previous?.let { transport.forget(it.transportContext) }
    }

    /**
     * No readiness wait: the action runs as soon as the lock is free, and cleanup runs even if it
     * throws.
     */
    private suspend fun <T> terminalLocal(action: suspend () -> T): T = withContext(NonCancellable) {
        mutex.withLock {
            try {
                action()
            } finally {
                cleanupTerminalLocked()
            }
        }
    }

    // Drops the live token once the call has ended or nothing is left pending.
    private suspend fun cleanupTerminalLocked() {
        when (delegate.currentState().phase) {
            CallPhase.TERMINATED -> invalidateLocked()
            CallPhase.IDLE -> {
                // An idle delegate with a pending preparation keeps the token, since that
                // preparation is bound to it.
                if (delegate.pendingPreparationSnapshot() == null) invalidateLocked()
            }

            else -> Unit
        }
    }

    /**
     * Identity is checked first, then the delegate: the token must be active, and the delegate, or
     * its reservation while idle, must be on the same call in a live phase.
     */
    private suspend fun isCurrentLocked(token: LiveToken): Boolean {
        if (activeToken !== token) return false
        val current = stateOrReservationLocked()
        return current.callId == token.callId &&
            current.phase != CallPhase.IDLE &&
            current.phase != CallPhase.TERMINATED
    }

    private suspend fun tokenCurrent(token: LiveToken): Boolean = mutex.withLock { isCurrentLocked(token) }

    // Cleanup must finish even when the caller has been cancelled.
    private suspend fun guardedCleanup(token: LiveToken?) = withContext(NonCancellable) {
        // Acts only if the given token is still active; a null token triggers cleanup only while
        // no token is active.
        mutex.withLock { if (activeToken === token) cleanupTerminalLocked() }
    }

    /**
     * Attaches cleanup to the operation's completion; that cleanup takes the lock itself when the
     * operation completes.
     */
    private fun <T : Any?> trackedLocked(token: LiveToken?, operation: PreparedCallOperation<T>): PreparedCallOperation<T> = operation.afterCompletion { guardedCleanup(token) }

    /**
     * Ends the call through the delegate's security-change transition and drops the token; a stale
     * token changes nothing and only the current state is returned. The token is invalidated even
     * if the delegate throws, and the error is then rethrown.
     */
    private suspend fun failCurrentLocked(token: LiveToken): CallState {
        if (activeToken === token) {
            try {
                delegate.securityChanged(token.callId)
            } catch (error: Throwable) {
                invalidateLocked()
                throw error
            }
            invalidateLocked()
        }
        return delegate.currentState()
    }

    // Fails the still-active call without letting cancellation interrupt it; failures are ignored.
    private suspend fun failCancelled(token: LiveToken) = withContext(NonCancellable) {
        mutex.withLock {
            if (activeToken !== token) return@withLock
            runCatching { failCurrentLocked(token) }
            Unit
        }
    }

    /**
     * Every non-cancellation exception from the send becomes a Failed dispatch with
     * CALL_MEDIA_KEY_SIGNAL_DISPATCH_FAILED, so callers only branch on Sent or Failed.
     */
    private suspend inline fun safeAdvertisement(send: suspend () -> AutomaticMediaKeyDispatchResult): AutomaticMediaKeyDispatchResult = try {
        send()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        AutomaticMediaKeyDispatchResult.Failed("CALL_MEDIA_KEY_SIGNAL_DISPATCH_FAILED", false)
    }

    // Stale-operation guards: they take the shared lock and report a stale outgoing start or an
    // incoming offer that can no longer proceed, together with the delegate's current call state.
    internal suspend fun staleOutgoing(): OutgoingCallStartResult = mutex.withLock {
        staleOutgoingLocked()
    }

    internal suspend fun staleOutgoingLocked(): OutgoingCallStartResult = OutgoingCallStartResult.Failed(
        "CALL_OPERATION_STALE",
        retryable = false,
        state = delegate.currentState(),
    )

    private suspend fun staleOffer(sender: MessagingDeviceAddress, callId: CallId): IncomingCallOfferResult =
        mutex.withLock {
            staleOfferLocked(sender, callId)
        }

    // A pending terminal commit means the offer failed; otherwise it is rejected as stale.
    private suspend fun staleOfferLocked(sender: MessagingDeviceAddress, callId: CallId): IncomingCallOfferResult {
        return if (delegate.terminalCommitPending(sender, callId)) {
            IncomingCallOfferResult.Failed(
                "CALL_TERMINAL_COMMIT_FAILED",
                retryable = true,
                state = delegate.currentState(),
            )
        } else {
            IncomingCallOfferResult.Rejected("CALL_OPERATION_STALE", permanent = false, state = delegate.currentState())
        }
    }

    // Prepares a call operation: checks the transport generation, waits for readiness if needed, and builds
    // the prepared operation with its commit and cancel steps.
    private suspend fun <T> prepareAfterReadiness(
        callId: CallId,
        provisional: (CallState) -> T,
        stale: (CallState) -> T,
        requireAdvertisement: Boolean = true,
        expectedCallGeneration: Long? = null,
        prepare: suspend () -> PreparedCallOperation<T>,
    ): PreparedCallOperation<T> = mutex.withLock {
        if (expectedCallGeneration != null && !transportGenerationMatchesLocked(callId, expectedCallGeneration)) {
            return@withLock PreparedCallOperation(stale(delegate.currentState()))
        }
        val token = activeToken?.takeIf { it.callId == callId }
        // With no token for this call, or one already ready, the operation is prepared now and
        // cleanup is attached to its completion.
        if (token == null || isReady(token, requireAdvertisement)) {
            val operation = prepare()
            cleanupTerminalLocked()
            return@withLock trackedLocked(token, operation)
        }
        var prepared: PreparedCallOperation<T>? = null
        // Otherwise the caller gets the provisional result now; the real operation is prepared on
        // completion after readiness, with the generation and the token checked again under the
        // lock.
        return@withLock PreparedCallOperation(
            localResult = provisional(delegate.currentState()),
            operation = {
                val ready = readiness(token, requireAdvertisement).await()
                mutex.withLock {
                    if (expectedCallGeneration != null &&
                        !transportGenerationMatchesLocked(callId, expectedCallGeneration)
                    ) {
                        return@withLock PreparedCallOperation(stale(delegate.currentState()))
                    }
                    // false means the token was invalidated before it became ready.
                    if (!ready) return@withLock PreparedCallOperation(stale(delegate.currentState()))
                    if (!isCurrentLocked(token) || !isReady(token, requireAdvertisement)) {
                        return@withLock PreparedCallOperation(stale(delegate.currentState()))
                    }
                    val operation = prepare()
                    prepared = operation
                    cleanupTerminalLocked()
                    trackedLocked(token, operation)
                }.complete()
            },
            onCancelled = {
                // The prepared operation is written under the lock, so it is read under it too.
                mutex.withLock { prepared }?.let {
                    try {
                        it.cancel()
                    } catch (cause: Throwable) {
                        failCancelled(token)
                        throw cause
                    }
                }
                failCancelled(token)
            },
        )
    }

    /**
     * Advertisement readiness is set only by readyLocked after the key was sent; control readiness
     * is also set by controlReadyLocked.
     */
    private fun isReady(token: LiveToken, requireAdvertisement: Boolean): Boolean =
        if (requireAdvertisement) token.advertisementReady else token.controlReady

    private fun readiness(token: LiveToken, requireAdvertisement: Boolean): CompletableDeferred<Boolean> =
        if (requireAdvertisement) token.readiness else token.controlReadiness

    /**
     * Runs [action] under the call mutex once the live token for [callId] (if any) is ready.
     * Returns [stale] applied to the delegate's current state when the transport generation
     * no longer matches, the token was not ready, or the token is no longer current.
     */
    private suspend fun <T> readyLocal(
        callId: CallId,
        stale: (CallState) -> T,
        requireAdvertisement: Boolean = false,
        expectedCallGeneration: Long? = null,
        action: suspend () -> T,
    ): T {
        val pending = mutex.withLock {
            if (expectedCallGeneration != null && !transportGenerationMatchesLocked(callId, expectedCallGeneration)) {
                return stale(delegate.currentState())
            }
            // A token for another call is ignored; without a matching token the action runs at
            // once below.
            activeToken?.takeIf { it.callId == callId }
        }
        if (pending != null) {
            // Awaited without the lock; generation and currency are checked again after resuming.
            val ready = readiness(pending, requireAdvertisement).await()
            return mutex.withLock {
                if ((expectedCallGeneration != null && !transportGenerationMatchesLocked(callId, expectedCallGeneration)) ||
                    !ready || !isCurrentLocked(pending) || !isReady(pending, requireAdvertisement)
                ) {
                    stale(delegate.currentState())
                } else {
                    action().also { cleanupTerminalLocked() }
                }
            }
        }
        return mutex.withLock {
            if (expectedCallGeneration != null && !transportGenerationMatchesLocked(callId, expectedCallGeneration)) {
                return@withLock stale(delegate.currentState())
            }
            action().also { cleanupTerminalLocked() }
        }
    }

    override suspend fun terminalControlBinding(): CallTerminalControlBinding? =
        delegate.terminalControlBinding()

    // Mutable state tracked for a single call while it is live.
    private class LiveToken(
        val callId: CallId,
        val transportContext: CallMediaKeyAdvertisementContext,
    ) {
        // Completed with true by readyLocked once the local key was sent, or with false by
        // invalidateLocked.
        val readiness: CompletableDeferred<Boolean> = CompletableDeferred()
        // Completed with true once control is ready and with false on invalidation; remote events
        // and the recoverable accept wait on it.
        val controlReadiness: CompletableDeferred<Boolean> = CompletableDeferred()
        // Local ICE gathered before an invitation-backed answer completes; at most 256 entries,
        // cleared on invalidation or when a flush finds the token stale.
        val pendingLocalIce: ArrayDeque<CallSignalBody.IceCandidate> = ArrayDeque()
        // Orders queuing against flushing, so candidates reach the delegate in the order they were
        // gathered.
        val localIceSendMutex: Mutex = Mutex()
        var advertisementReady: Boolean = false
        var controlReady: Boolean = false
        // Set only for invitation-backed offers; its presence selects the recoverable accept and
        // the queued local ICE path.
        var invitation: IncomingCallInvitationLease? = null
        // Set once the recoverable answer applied; until then local ICE is queued.
        var incomingAnswerComplete: Boolean = false
        var incomingRinging: IncomingCallOfferResult.Ringing? = null
        // True once an accept claimed its invitation decision; from then on, cancelling that
        // accept fails the call.
        var answerDecisionStarted: Boolean = false
        // A fresh object per accept attempt, compared by identity; null means no accept holds the
        // claim.
        var answerClaim: Any? = null
        // Set when a decorate step saw a Started or Ringing result; priority terminal tickets and
        // retained setups require it.
        var locallyAdmitted: Boolean = false
    }

    /**
     * Shared state for one wrapped preparation: the token it is bound to, possibly set later by a
     * decorate step, and the invitation it carries.
     */
    private class PreparationBinding(
        var token: LiveToken?,
        val invitation: IncomingCallInvitationLease? = null,
    ) {
        /**
         * Whether the lower prepare returned a committed result; decides whether cancelling fails
         * the call.
         */
        var locallyPrepared: Boolean = false
        /**
         * Set first by cancelBinding; once set, isCurrent is false and prepare returns the stale
         * result.
         */
        var cancelled: Boolean = false
    }
}
