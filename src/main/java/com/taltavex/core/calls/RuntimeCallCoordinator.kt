/*
 * Runs one call at a time through a state machine and guards every transition with a single
 * coroutine mutex. Starting a call, taking an offer, accepting and handling an answer each go
 * through three steps. A begin step under the lock reserves a PreparationTicket. A load step does
 * the directory lookup, trust checks and TURN acquisition. A prepare step re-checks the ticket
 * under the lock and commits. Network sends come back as deferred PreparedCallOperation closures
 * that run after the lock is released; each re-checks the lifecycle token, which cleanup renews
 * whenever a call ends. An incoming call's terminal outcome is committed to durable storage, and a
 * failed commit blocks new calls until a retry succeeds.
 */
package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceBundleLookupResult
import com.taltavex.core.network.RecipientDeviceKeyBundle
import com.taltavex.core.protocol.MessagingAccountId
import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Composes the call state machine and call-signal dispatch. Every state transition is serialized
 * by one coordinator mutex.
 *
 * Runs outgoing call setup and also serves incoming offers and ICE; a non-null
 * selectedRemoteDevice limits signaling to that one device.
 *
 * Runs at most one call at a time; every mutable field below is read and written only while
 * holding the mutex.
 */
@Suppress("TooManyFunctions")
class RuntimeCallCoordinator(
    private val localAddress: MessagingDeviceAddress,
    private val directoryLookup: CallDirectoryLookup,
    private val trustGate: CallSetupTrustGate,
    private val turnCredentialSource: TurnCredentialSource,
    private val webRtcController: CallWebRtcController,
    private val mediaE2eeController: CallMediaE2eeController,
    internal val signalingProtector: CallSignalingProtector,
    private val signalSender: CallSignalSender,
    private val terminalDispositions: CallTerminalDispositionStore,
    private val nowEpochMillis: () -> Long = { System.currentTimeMillis() },
    private val callIdFactory: () -> CallId = CallIdFactory,
    private val signalIdFactory: () -> CallSignalId = CallSignalIdFactory,
    private val stateObserver: CallStateObserver? = null,
    private val incomingAllowed: (String) -> Boolean = { true },
    private val selectedRemoteDevice: MessagingDeviceAddress? = null,
    private val callAdmissionCurrent: () -> Boolean = { true }
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {
    // Construction fails with IllegalArgumentException unless the terminal disposition store is
    // scoped to the same local device address, so a disposition written here is always keyed to
    // this device.
    init {
        require(
            terminalDispositions.localAddress == localAddress
        ) { "Call terminal local scope mismatch" }
    }

    // An exception thrown by the admission callback counts as revoked, so a broken callback can
    // only refuse or end calls, never admit them.
    private fun admissionCurrent(): Boolean = try {
        callAdmissionCurrent()
    } catch (_: Throwable) {
        false
    }

    // Incoming calls from a peer the privacy setting refuses are not admitted.
    private fun allowsIncomingPeer(peerAccountId: MessagingAccountId): Boolean = incomingAllowed(peerAccountId.value)

    // The kotlinx Mutex is not reentrant, so every helper whose name ends in Locked, and every
    // private step called from inside withLock, must not lock again. That is why the error path of
    // commitPreparation calls cancelPreparationLocked rather than cancelPreparation.
    internal val mutex = Mutex()
    // Every assignment notifies the observer, even one that stores an equal value. Because
    // assignments happen under the mutex, the observer sees changes in order, and a throwing
    // observer cannot leave a transition half applied.
    internal var state = CallState()
        set(value) {
            field = value
            try {
                stateObserver?.onStateChanged(value)
            } catch (_: Exception) {
                // Observer failures are ignored.
            }
        }
    // The device whose offer was accepted. Ringing, answer and reject signals go only to it, and
    // cleanupCallResources uses its address as the key for the durable terminal commit, so only
    // incoming calls get one.
    private var incomingPeerDevice: RecipientDeviceKeyBundle? = null
    // The TURN lease adopted from the preparation inputs; cleanupCallResources closes it and
    // clears the field.
    private var activeTurnLease: TurnCredentialLease? = null
    // Devices the outgoing offer was actually sent to, which may be a subset of the directory when
    // a remote device is selected; an answer is accepted only from one of them, and the others
    // later receive a hangup.
    private var outgoingPeerDevices: List<RecipientDeviceKeyBundle> = emptyList()
    private var outgoingOutboundSequence: CallSequenceCounter? = null
    // Sequence counter for signals sent on an incoming call; activeOutboundSequence prefers it
    // over the outgoing counter.
    private var incomingOutboundSequence: CallSequenceCounter? = null
    // Per-direction ICE affinity; it decides which remote devices may send ICE and control signals
    // and which local recipients get ours.
    private var outgoingIceAffinity: CallIcePeerAffinity? = null
    private var incomingIceAffinity: CallIcePeerAffinity? = null
    // Device-set bindings captured when the call was admitted; accept and answer compare them with
    // a fresh directory to detect a changed peer device set.
    private var incomingPeerBinding: CallPeerDeviceSetBinding? = null
    private var outgoingPeerBinding: CallPeerDeviceSetBinding? = null
    // Trust levels at admission; a later re-authorization that drops from VERIFIED_EXACT to
    // anything else ends the call as a downgrade.
    private var outgoingAdmittedTrustLevel: CallPeerTrustLevel? = null
    private var incomingAdmittedTrustLevel: CallPeerTrustLevel? = null
    // The pending flag is set while a ringing dispatch is prepared but not yet finished, and the
    // sent flag after it succeeds; together they keep notifyIncomingRinging from sending a second
    // ringing signal.
    private var incomingRingingPending = false
    private var incomingRingingSent = false
    // Holds remote ICE from outgoing peer devices that have not answered yet; when one device
    // answers, its candidates are drained and applied.
    private val pendingRemoteIce = PendingRemoteIceBuffer()
    // Compared by identity only. beginStartOutgoing, beginRemoteOffer and cleanupCallResources
    // replace it, so a deferred operation holding an older token finds itself stale and does
    // nothing.
    private var lifecycleToken: Any = Any()
    // While set, beginStartOutgoing and beginRemoteOffer refuse new calls; it clears only when a
    // durable commit succeeds.
    private var pendingTerminalCommit: PendingTerminalCommit? = null
    // At most one reservation exists at a time. It is set by the begin steps and cleared by
    // commitPreparation, by cancelPreparationLocked for accept and answer tickets, or by
    // cleanupCallResources.
    internal var preparation: PreparationTicket? = null
    // Only shutdownPreparations sets this, and nothing in this class sets it back, so after
    // shutdown every begin step answers CALL_RUNTIME_CLOSED or a rejection.
    private var preparationClosed = false

    // Yields the devices that may take part in terminal control for the current call. A pending
    // terminal commit of the current lifecycle yields just its sender, with true as the third
    // argument. A live call yields the affinity's local recipients with false. Otherwise the
    // result is null.
    override suspend fun terminalControlBinding(): CallTerminalControlBinding? {
        return mutex.withLock {
            // A pending terminal commit of the current lifecycle binds only its sender.
            pendingTerminalCommit?.takeIf {
                // The return inside let leaves terminalControlBinding directly; withLock is
                // inline, so the mutex is still released on that path.
                it.token === lifecycleToken &&
                    state.callId == it.callId &&
                    state.phase == CallPhase.TERMINATED
            }?.let { terminal ->
                return CallTerminalControlBinding(
                    terminal.callId,
                    setOf(terminal.sender),
                    true,
                    terminal.token
                )
            }
            // No call id, an idle or terminated phase, or missing affinity all mean there is
            // nothing left to bind, so the result is null.
            val callId = state.callId ?: return null
            if (state.phase == CallPhase.IDLE || state.phase == CallPhase.TERMINATED) return null
            val affinity = activeIceAffinity() ?: return null
            val recipients = affinity.localRecipients() ?: return null
            CallTerminalControlBinding(
                callId,
                recipients.map { it.address }.toSet(),
                false,
                lifecycleToken
            )
        }
    }

    /** True only while a terminal commit for this sender and call is pending in the current lifecycle. */
    override suspend fun terminalCommitPending(sender: MessagingDeviceAddress, callId: CallId): Boolean =
        mutex.withLock {
            // A pending commit left from an earlier lifecycle does not count, because its token no
            // longer matches lifecycleToken.
            val pending = pendingTerminalCommit
            pending != null && pending.sender == sender && pending.callId == callId && pending.token === lifecycleToken
        }

    /** Retries the pending terminal commit for this sender and call; null when none matches. */
    override suspend fun retryPendingTerminalDisposition(
        sender: MessagingDeviceAddress,
        callId: CallId,
    ): CallCoordinatorEventResult? =
        mutex.withLock {
            // Matching here uses only sender and call id; retryTerminalCommitLocked then rejects a
            // commit whose token, call id or phase no longer fits, answering CALL_OPERATION_STALE.
            val pending = pendingTerminalCommit
                ?.takeIf { it.sender == sender && it.callId == callId }
                ?: return@withLock null
            retryTerminalCommitLocked(pending)
        }

    // Retries a durable terminal commit that cleanupCallResources could not finish. It runs only
    // for the very pending object, in the same lifecycle, while the call it names is still
    // TERMINATED.
    private suspend fun retryTerminalCommitLocked(pending: PendingTerminalCommit): CallCoordinatorEventResult {
        if (pendingTerminalCommit !== pending || lifecycleToken !== pending.token ||
            state.callId != pending.callId || state.phase != CallPhase.TERMINATED
        ) {
            return rejectEvent("CALL_OPERATION_STALE")
        }
        return try {
            // The durable commit must not be abandoned halfway by cancellation.
            withContext(NonCancellable) { terminalDispositions.commitTerminal(pending.attempt) }
            // On success the pending commit is dropped and the end reason recorded before the
            // failure is restored; cleanupCallResources had replaced it with LOCAL_STORAGE_FAILED
            // when the first commit threw.
            pendingTerminalCommit = null
            state = state.copy(endReason = pending.intendedReason)
            CallCoordinatorEventResult.Applied(state)
        } catch (e: Exception) {
            // Any exception keeps pendingTerminalCommit in place, so new calls stay blocked and a
            // later retry can try again.
            rejectEvent("CALL_TERMINAL_COMMIT_FAILED")
        }
    }

    // For an incoming offer the reserved ringing state exists only in the ticket snapshot while
    // state stays IDLE, so callers read the reserved call through this.
    internal suspend fun pendingPreparationSnapshot(): CallState? =
        mutex.withLock { preparation?.snapshot }

    /** Closes preparation and fails any call still being prepared, without being cancellable. */
    internal suspend fun shutdownPreparations() {
        withContext(NonCancellable) {
            mutex.withLock {
                preparationClosed = true
                preparation?.let {
                    applyTerminalEvent(
                        checkNotNull(it.snapshot.callId),
                        CallEvent.TransportFailed(checkNotNull(it.snapshot.callId)),
                    )
                }
            }
        }
    }

    // A ticket is current only while preparation is open, it is still the registered ticket, the
    // lifecycle token is unchanged and the phase matches its kind. For example, an ACCEPT ticket
    // taken while INCOMING_RINGING stops being current once a remote hangup terminates the call.
    private fun isPreparationCurrent(ticket: PreparationTicket): Boolean {
        if (preparationClosed || preparation !== ticket || lifecycleToken !== ticket.callToken) return false
        // An offer's reserved call never enters state, so the only phase check is that state is
        // still IDLE.
        if (ticket.kind == PreparationKind.OFFER) return state.phase == CallPhase.IDLE
        // The other kinds act on the live call, so its id and peer must still be the ones in the
        // snapshot.
        if (state.callId != ticket.snapshot.callId || state.peerAccountId != ticket.snapshot.peerAccountId) return false
        return when (ticket.kind) {
            PreparationKind.OUTGOING -> state.phase == CallPhase.OUTGOING_DIALING
            PreparationKind.ACCEPT -> state.phase == CallPhase.INCOMING_RINGING
            PreparationKind.ANSWER -> state.phase == CallPhase.OUTGOING_DIALING || state.phase == CallPhase.OUTGOING_RINGING
            // OFFER returned earlier; this branch only makes the when exhaustive.
            PreparationKind.OFFER -> false
        }
    }

    // NonCancellable lets a cancelled caller still wait for the lock and tear down the
    // reservation.
    private suspend fun cancelPreparation(ticket: PreparationTicket) = withContext(NonCancellable) {
        mutex.withLock { cancelPreparationLocked(ticket) }
    }

    /** The caller holds [mutex]. */
    private suspend fun cancelPreparationLocked(ticket: PreparationTicket) {
        if (!isPreparationCurrent(ticket)) return
        if (ticket.kind == PreparationKind.ACCEPT || ticket.kind == PreparationKind.ANSWER) {
            ticket.inputs?.close(); preparation = null
        } else applyTerminalEvent(checkNotNull(ticket.snapshot.callId), CallEvent.TransportFailed(checkNotNull(ticket.snapshot.callId)))
    }

    // Passed as isCurrent to the loaded preparation, so its owner can check the reservation
    // between steps.
    private suspend fun reservedPreparationIsCurrent(
        ticket: PreparationTicket,
    ): Boolean = mutex.withLock { isPreparationCurrent(ticket) }

    // Used as onPlatformLost; the reserved call ends with TransportFailed, and applyTerminalEvent
    // resolves an offer reservation against its snapshot.
    private suspend fun reservedPreparationTransportFailed(
        ticket: PreparationTicket,
    ): CallCoordinatorEventResult {
        return applyTerminalEvent(
            callId = checkNotNull(ticket.snapshot.callId),
            event = CallEvent.TransportFailed(callId = checkNotNull(ticket.snapshot.callId)),
        )
    }

    // Commits a loaded preparation under the mutex. A stale ticket closes the inputs and returns
    // the stale result. Otherwise the kind-specific commit runs and may register a deferred send
    // through its callback, which replaces the plain local result. Afterwards the ticket is
    // cleared and the inputs are closed; closing does not touch a lease the commit already
    // adopted. The unchecked casts rebuild a result of type T with a refreshed state.
    @Suppress("UNCHECKED_CAST")
    private suspend fun <T> commitPreparation(
        ticket: PreparationTicket,
        loaded: PreparationInputs,
        stale: (CallState) -> T,
        commit: suspend (
            PreparationInputs,
            (PreparedCallOperation<T>) -> Unit,
        ) -> T,
    ): PreparedCallOperation<T> {
        mutex.withLock {
            // A reservation that went stale during load must not commit; closing releases any TURN
            // lease that was never adopted.
            if (!isPreparationCurrent(ticket)) {
                loaded.close()
                return PreparedCallOperation(stale(state))
            }
            // Filled in only if the commit registers a deferred operation, such as the offer
            // fan-out or an answer dispatch.
            var response: PreparedCallOperation<T>? = null
            val operation = try {
                var local = commit(loaded) { response = it }
                // A failed outgoing start still holds a dialing call, so it is ended here. The
                // current-ticket check skips calls the commit already tore down, because cleanup
                // cleared preparation.
                if (
                    ticket.kind == PreparationKind.OUTGOING &&
                    local !is OutgoingCallStartResult.Started &&
                    isPreparationCurrent(ticket)
                ) {
                    val callId = checkNotNull(ticket.snapshot.callId)
                    // A permanent rejection, such as a refused trust check, ends the call as
                    // SecurityChanged; any other failure ends it as TransportFailed.
                    val event = if (
                        local is OutgoingCallStartResult.Rejected &&
                        local.permanent
                    ) {
                        CallEvent.SecurityChanged(callId = callId)
                    } else {
                        CallEvent.TransportFailed(callId = callId)
                    }
                    applyTerminalEvent(callId, event)
                    // Failed carries a state, so it is rebuilt with the post-termination state;
                    // Rejected carries none and is left as it is.
                    if (local is OutgoingCallStartResult.Failed) {
                        local = local.copy(state = state) as T
                    }
                }
                // beginRemoteOffer reset a terminated call to IDLE to make room for the new offer.
                // If that offer then fails while state is still IDLE, the retired terminal state
                // is put back, so the earlier call's outcome stays visible instead of a blank idle
                // state.
                if (
                    ticket.kind == PreparationKind.OFFER &&
                    ticket.retiredTerminal != null &&
                    state.phase == CallPhase.IDLE
                ) {
                    val retired = ticket.retiredTerminal
                    when (local) {
                        is IncomingCallOfferResult.Rejected -> {
                            state = retired
                            local = local.copy(state = state) as T
                        }

                        is IncomingCallOfferResult.Failed -> {
                            state = retired
                            local = local.copy(state = state) as T
                        }

                        else -> Unit
                    }
                }
                // A registered deferred operation already wraps the local result together with the
                // send to run after the lock.
                response ?: PreparedCallOperation(local)
            } catch (error: Throwable) {
                // Release the reservation and inputs even if cancelling fails.
                try {
                    // Only a still-current ticket is cancelled, so a call the commit already ended
                    // is not terminated twice.
                    if (isPreparationCurrent(ticket)) {
                        // NonCancellable lets the cancel run even when the error is a cancellation.
                        // The mutex is already held here, so the locked form runs.
                        withContext(NonCancellable) {
                            cancelPreparationLocked(ticket)
                        }
                    }
                    // The original error, cancellation included, is rethrown after the finally
                    // block releases the ticket and the inputs.
                    throw error
                } finally {
                    if (preparation === ticket) {
                        preparation = null
                    }
                    loaded.close()
                }
            }
            // Dropped only if the ticket is still the registered one; cleanup may already have
            // replaced or cleared it.
            if (preparation === ticket) {
                preparation = null
            }
            loaded.close()
            return operation
        }
    }

    // Reserved preparation flow: looks up the recipient directory, authorizes trust under the mutex,
    // acquires turn credentials if the ticket is still current, stores the loaded inputs on the ticket
    // and builds the loaded preparation. Any failure after the lookup closes the inputs and cancels the ticket.
    private fun <T> reservedPreparation(
        ticket: PreparationTicket,
        needsTurn: Boolean,
        needsPlatform: Boolean,
        stale: (CallState) -> T,
        commit: suspend (PreparationInputs, (PreparedCallOperation<T>) -> Unit) -> T,
    ): CallPreparation<T> = CallPreparation(
        reservedState = ticket.snapshot,
        load = {
            val lookup = safeDirectoryLookup(checkNotNull(ticket.snapshot.peerAccountId))
            val recipient = if (lookup is RecipientDeviceBundleLookupResult.Ready) freezeDirectory(lookup) else lookup
            var inputs: PreparationInputs? = null
            try {
                // Preliminary trust runs only for kinds that need TURN, which are outgoing calls
                // and offers. An offer whose sender is not among the active devices is refused
                // permanently without asking the trust gate. The check holds the mutex, so the
                // reservation cannot change under it.
                val preliminarySender = if (needsTurn && recipient is RecipientDeviceBundleLookupResult.Ready) mutex.withLock {
                    when {
                        !isPreparationCurrent(ticket) -> null
                        ticket.kind != PreparationKind.OFFER ->
                            safeTrustAuthorize(checkNotNull(ticket.snapshot.peerAccountId), recipient)
                        recipient.devices.any { it.address == ticket.sender } ->
                            safeTrustAuthorize(checkNotNull(ticket.snapshot.peerAccountId), recipient)
                        else -> CallSetupTrustResult.Rejected("CALL_OFFER_SENDER_NOT_ACTIVE", true)
                    }
                } else null
                // A TURN lease is requested only after preliminary trust allows the peer and the
                // ticket is still current. Otherwise turn stays null, and the commit steps read
                // that as CALL_PREPARATION_STALE.
                val turn = if (needsTurn && preliminarySender is CallSetupTrustResult.Allowed && mutex.withLock { isPreparationCurrent(ticket) }) {
                    safeAcquireTurn(checkNotNull(ticket.snapshot.callId))
                } else null
                val loaded = PreparationInputs(recipient, turn, preliminarySender)
                inputs = loaded
                // Attaching the inputs to the ticket lets cleanupCallResources close them if the
                // call ends before prepare runs; if the ticket has already gone stale, the lease
                // is released at once.
                mutex.withLock { if (isPreparationCurrent(ticket)) ticket.inputs = loaded else loaded.close() }
                // The platform step is requested only when it can succeed. For example, an
                // outgoing call whose TURN acquisition failed reports requiresPlatform false even
                // though needsPlatform was true.
                LoadedCallPreparation(
                    requiresPlatform = needsPlatform &&
                        recipient is RecipientDeviceBundleLookupResult.Ready &&
                        (!needsTurn || turn is TurnCredentialAcquireResult.Ready),
                    isCurrent = { reservedPreparationIsCurrent(ticket) },
                    prepare = { commitPreparation(ticket, loaded, stale, commit) },
                    onCancelled = { cancelPreparation(ticket) },
                    onPlatformLost = { reservedPreparationTransportFailed(ticket) },
                )
            } catch (failure: Throwable) {
                // cancelPreparation runs NonCancellable, so the reservation is torn down even when
                // the failure is itself a cancellation.
                inputs?.close()
                cancelPreparation(ticket)
                throw failure
            }
        },
        onCancelled = { cancelPreparation(ticket) },
    )

    override suspend fun currentState(): CallState = mutex.withLock { state }

    // Runs all the steps in a row: begin reserves, load gathers inputs, prepare commits under the
    // lock, and complete runs the deferred offer fan-out.
    suspend fun startOutgoing(
        peerAccountId: String,
        mediaMode: CallMediaMode,
    ): OutgoingCallStartResult = prepareStartOutgoing(peerAccountId, mediaMode).complete()

    // Stops before complete, so the caller decides when the deferred offer send runs or is
    // cancelled.
    internal suspend fun prepareStartOutgoing(
        peerAccountId: String,
        mediaMode: CallMediaMode,
    ): PreparedCallOperation<OutgoingCallStartResult> =
        beginStartOutgoing(peerAccountId, mediaMode).load().prepare()

    // Checks run in a fixed order and the first failure wins without reserving anything. For
    // example, a blank peer id gives INVALID_CALL_PEER as permanent. Unlike incoming offers, a
    // start requires an IDLE phase, so a TERMINATED call must be reset first.
    internal suspend fun beginStartOutgoing(
        peerAccountId: String,
        mediaMode: CallMediaMode,
    ): CallPreparation<OutgoingCallStartResult> = mutex.withLock {
        if (!admissionCurrent()) {
            return@withLock CallPreparation.immediate(
                PreparedCallOperation(OutgoingCallStartResult.Rejected("CALL_ADMISSION_REVOKED", true)),
            )
        }
        if (preparationClosed) {
            return@withLock CallPreparation.immediate(
                PreparedCallOperation(OutgoingCallStartResult.Rejected("CALL_RUNTIME_CLOSED", true)),
            )
        }
        // A terminal commit still pending blocks new calls; the rejection is not permanent because
        // a retry can clear it.
        if (pendingTerminalCommit != null) {
            return@withLock CallPreparation.immediate(
                PreparedCallOperation(OutgoingCallStartResult.Rejected("CALL_TERMINAL_COMMIT_FAILED", false)),
            )
        }
        if (preparation != null || state.phase != CallPhase.IDLE) {
            return@withLock CallPreparation.immediate(
                PreparedCallOperation(OutgoingCallStartResult.Rejected("CALL_ALREADY_IN_PROGRESS", false)),
            )
        }
        if (peerAccountId.isBlank() || peerAccountId == localAddress.accountId.value) {
            return@withLock CallPreparation.immediate(
                PreparedCallOperation(OutgoingCallStartResult.Rejected("INVALID_CALL_PEER", true)),
            )
        }
        // When signaling is limited to one remote device, calls may only go to that device's
        // account.
        if (selectedRemoteDevice != null && selectedRemoteDevice.accountId.value != peerAccountId) {
            return@withLock CallPreparation.immediate(
                PreparedCallOperation(OutgoingCallStartResult.Rejected("CALL_SELECTED_DEVICE_SCOPE_MISMATCH", true)),
            )
        }
        // A throwing call id factory becomes a non-retryable failure before the state changes.
        val callId = safeCallId()
            ?: return@withLock CallPreparation.immediate(
                PreparedCallOperation(
                    OutgoingCallStartResult.Failed(
                        "CALL_ID_ALLOCATION_FAILED",
                        retryable = false,
                        state = state,
                    ),
                ),
            )
        // checkNotNull throws IllegalStateException if the state machine refuses LocalStart;
        // withLock still releases the mutex.
        val next = checkNotNull(
            applyRequired(
                RavenCallStateMachine.transition(
                    state = state,
                    event = CallEvent.LocalStart(
                        callId = callId,
                        peerAccountId = MessagingAccountId(peerAccountId),
                        mediaMode = mediaMode,
                    ),
                ),
            ),
        )
        // The call enters dialing before any network work, so concurrent starts and offers already
        // see a call in progress.
        state = next
        val token = Any()
        // A fresh token makes deferred work from any earlier call stale.
        lifecycleToken = token
        val ticket = PreparationTicket(PreparationKind.OUTGOING, state, token)
        preparation = ticket
        // Outgoing calls need both a TURN lease and the platform step.
        return@withLock reservedPreparation(
            ticket,
            true,
            true,
            { snapshot -> OutgoingCallStartResult.Failed("CALL_PREPARATION_STALE", false, snapshot) },
        ) { inputs, defer ->
            prepareStartOutgoingLocked(peerAccountId, mediaMode, ticket, inputs, defer)
        }
    }

    // Deep-copies every key array so the prepared call keeps its own snapshot of the directory.
    private fun freezeDirectory(ready: RecipientDeviceBundleLookupResult.Ready): RecipientDeviceBundleLookupResult.Ready =
        ready.copy(
            devices = ready.devices.map { device ->
                device.copy(
                    bundle = device.bundle.copy(
                        oneTimePreKeyPublic = device.bundle.oneTimePreKeyPublic?.copyOf(),
                        signedPreKeyPublic = device.bundle.signedPreKeyPublic.copyOf(),
                        signedPreKeySignature = device.bundle.signedPreKeySignature.copyOf(),
                        identityKey = device.bundle.identityKey.copyOf(),
                        kyberPreKeyPublic = device.bundle.kyberPreKeyPublic.copyOf(),
                        kyberPreKeySignature = device.bundle.kyberPreKeySignature.copyOf(),
                    ),
                )
            },
        )

    // Runs inside commitPreparation with the mutex held. It checks directory, trust, admission,
    // device selection, clock and lease, then creates the offer and prepares media keys. It
    // returns Started with a deferred fan-out, or a Rejected or Failed that commitPreparation
    // turns into a terminal event.
    private suspend fun prepareStartOutgoingLocked(
        peerAccountId: String,
        mediaMode: CallMediaMode,
        ticket: PreparationTicket,
        inputs: PreparationInputs,
        defer: (PreparedCallOperation<OutgoingCallStartResult>) -> Unit
    ): OutgoingCallStartResult {
        // Only the resolved active bundle set is accepted for the call peer.
        val ready = when (val directory = inputs.directory) {
            is RecipientDeviceBundleLookupResult.Ready -> directory
            // Not permanent, so commitPreparation ends the call as TransportFailed rather than
            // SecurityChanged.
            RecipientDeviceBundleLookupResult.NoActiveDevices ->
                return OutgoingCallStartResult.Rejected("NO_ACTIVE_PEER_DEVICES", false)
            is RecipientDeviceBundleLookupResult.Failure ->
                return OutgoingCallStartResult.Rejected(directory.code, directory.permanent)
        }
        val preliminaryTrust = inputs.preliminaryTrust
        // A rejection from the preliminary check stands without a second authorization.
        preliminaryTrust?.let { if (it is CallSetupTrustResult.Rejected) return OutgoingCallStartResult.Rejected(it.code, it.permanent) }
        // Trust is authorized again against the same frozen directory, now as part of the commit.
        val trust = when (val result = safeTrustAuthorize(MessagingAccountId(peerAccountId), ready)) {
            is CallSetupTrustResult.Allowed -> result
            is CallSetupTrustResult.Rejected -> return OutgoingCallStartResult.Rejected(result.code, result.permanent)
        }
        // For example, if preliminary trust returned VERIFIED_EXACT and this authorization returns
        // any other level, the start is refused permanently, so commitPreparation ends the call as
        // SecurityChanged.
        if (
            (inputs.preliminaryTrust as? CallSetupTrustResult.Allowed)?.trustLevel == CallPeerTrustLevel.VERIFIED_EXACT &&
            trust.trustLevel != CallPeerTrustLevel.VERIFIED_EXACT
        ) {
            return OutgoingCallStartResult.Rejected("CALL_PEER_TRUST_DOWNGRADED", permanent = true)
        }
        // Admission revoked during the trust step rejects the start.
        if (!admissionCurrent()) {
            return OutgoingCallStartResult.Rejected(code = "CALL_ADMISSION_REVOKED", permanent = true)
        }
        // With a selected remote device, only that device is signaled; the full directory is still
        // used for the binding, media keys and reported device ids.
        val selectedDevices = selectedRemoteDevice?.let { selected ->
            ready.devices.filter { device -> device.address == selected }
        } ?: ready.devices
        if (selectedDevices.isEmpty()) return OutgoingCallStartResult.Rejected("CALL_SELECTED_DEVICE_NOT_ACTIVE", true)
        val callId = checkNotNull(ticket.snapshot.callId)
        // A clock that throws or reads zero or less fails the start, because lease usability
        // cannot be judged.
        val now = validNowOrNull() ?: return OutgoingCallStartResult.Failed("INVALID_CALL_CLOCK", false, state)
        val turnAcquisition = inputs.turn ?: TurnCredentialAcquireResult.Failed("CALL_PREPARATION_STALE", false)
        // Adopting moves ownership of the lease here, so closing the inputs later leaves it open.
        val lease = when (turnAcquisition) {
            is TurnCredentialAcquireResult.Ready -> checkNotNull(inputs.adoptLease())
            is TurnCredentialAcquireResult.Failed ->
                return OutgoingCallStartResult.Failed(turnAcquisition.code, turnAcquisition.retryable, state)
        }
        // The lease is already adopted, so it has to be closed here on this path.
        if (!lease.isUsableAt(now)) {
            lease.close()
            return OutgoingCallStartResult.Failed("TURN_CREDENTIAL_NOT_USABLE", true, state)
        }
        // Stored before the offer is created, so any later failure releases it through
        // cleanupCallResources.
        activeTurnLease = lease
        (signalingProtector as? CallWireDispatchOrder)?.beginOutgoing(callId)

        // On failure terminateAndCleanup ends the call and clears the ticket, so commitPreparation
        // does not end it a second time.
        val offer = safeCreateOffer(callId, mediaMode, lease)
        val sdp = when (offer) {
            is WebRtcOutgoingOfferResult.Ready -> offer.sessionDescription
            is WebRtcOutgoingOfferResult.Failed -> {
                terminateAndCleanup(
                    callId,
                    CallEvent.TransportFailed(callId = callId)
                )
                return OutgoingCallStartResult.Failed(offer.code, offer.retryable, state)
            }
        }
        // Media keys are prepared for every active peer device once the offer exists.
        when (val media = safePrepareMediaE2ee(callId, peerAccountId, ready.devices, trust.trustLevel)) {
            MediaE2eePrepareResult.Ready -> Unit
            is MediaE2eePrepareResult.Failed -> {
                terminateAndCleanup(
                    callId,
                    CallEvent.TransportFailed(callId = callId)
                )
                return OutgoingCallStartResult.Failed(media.code, media.retryable, state)
            }
        }
        // The peer binding, signaled devices and admitted trust are recorded
        // before the offer send is handed to the caller.
        val ticketToken = lifecycleToken
        // The binding covers every active device, while the affinity and peer list cover only the
        // signaled ones.
        outgoingPeerBinding = CallPeerDeviceSetBinding.capture(peerAccountId, ready.devices)
        outgoingPeerDevices = selectedDevices.toList()
        outgoingAdmittedTrustLevel = trust.trustLevel
        outgoingIceAffinity = CallIcePeerAffinity.outgoing(selectedDevices)
        // Offers use sequences 1 to n, one per signaled device, so the counter is built with n + 1
        // for later signals. For example, three devices get offers 1, 2 and 3, and the counter
        // starts from 4.
        outgoingOutboundSequence = CallSequenceCounter(selectedDevices.size + 1L)
        // Buffered ICE from an earlier call must not reach this one.
        pendingRemoteIce.clear()
        val started = OutgoingCallStartResult.Started(
            state = state,
            trustLevel = trust.trustLevel,
            recipientDeviceIds = ready.devices.map { it.address.deviceId }
        )
        val dispatcher =
            newOutboundDispatcher()
        // The send and its compensation run later, through the caller's defer hook.
        defer(
            PreparedCallOperation(
                localResult = started,
                operation = {
                    sendOfferFanout(selectedDevices, dispatcher, callId, mediaMode, sdp, ticketToken, trust, ready)
                },
                onCancelled = { cancelPreparedCall(callId, ticketToken) }
            )
        )
        // The caller receives the deferred operation through defer, so this return only serves as
        // the fallback local result.
        return started
    }

    // Runs after the lock is released. Before each send it re-checks under the mutex that the call
    // is still current, sends outside the lock, and stops at the first failed dispatch. A final
    // check under the lock turns a stale call into CALL_OPERATION_STALE and a failed dispatch into
    // an ended setup.
    private suspend fun sendOfferFanout(
        signaledDevices: List<RecipientDeviceKeyBundle>,
        dispatcher: OutboundCallSignalDispatcher,
        callId: CallId,
        mediaMode: CallMediaMode,
        offerSdp: String,
        token: Any,
        allowed: CallSetupTrustResult.Allowed,
        ready: RecipientDeviceBundleLookupResult.Ready,
    ): OutgoingCallStartResult {
        var failedFanout: OutboundCallSignalDispatchResult.Failed? = null
        // Stops the fan-out as soon as the call is no longer current or a device fails.
        for ((index, device) in signaledDevices.withIndex()) {
            val current = mutex.withLock { isPreparedCallCurrent(callId, token) }
            if (!current) break
            val dispatch =
                dispatcher.send(
                    callId = callId,
                    recipient = device,
                    sequence = index.toLong() + 1L,
                    body =
                        CallSignalBody.Offer(
                            mediaMode = mediaMode,
                            sessionDescription = offerSdp,
                        ),
                )
            if (dispatch is OutboundCallSignalDispatchResult.Failed) {
                failedFanout = dispatch
                break
            }
        }
        val result =
            mutex.withLock {
                if (!isPreparedCallCurrent(callId = callId, token = token)) {
                    return@withLock OutgoingCallStartResult.Failed("CALL_OPERATION_STALE", false, state)
                }
                val fanoutFailure = failedFanout
                if (fanoutFailure != null) {
                    // A device that failed ends the whole setup, even if earlier devices already
                    // received the offer.
                    failActiveSetup(
                        callId = callId,
                        code = fanoutFailure.code,
                        retryable = fanoutFailure.retryable,
                    )
                } else {
                    OutgoingCallStartResult.Started(
                        state = state,
                        trustLevel = allowed.trustLevel,
                        recipientDeviceIds = ready.devices.map { device -> device.address.deviceId },
                    )
                }
            }
        // The dispatch order is completed only for a fan-out that started; failed or stale ones
        // are retired by cleanup.
        if (result is OutgoingCallStartResult.Started) {
            (signalingProtector as? CallWireDispatchOrder)?.completeOutgoing(callId)
        }
        return result
    }

    // Runs begin, load, prepare and complete in a row; an offer has no deferred send, so complete
    // just returns the local result.
    override suspend fun onRemoteOffer(
        sender: MessagingDeviceAddress,
        callId: CallId,
        mediaMode: CallMediaMode,
        sessionDescription: String,
    ): IncomingCallOfferResult = beginRemoteOffer(sender, callId, mediaMode, sessionDescription).load().prepare().complete()

    /**
     * Checks an incoming offer against the current call state, reserves the call
     * and hands the preparation to the shared preparation routine.
     */
    internal suspend fun beginRemoteOffer(
        sender: MessagingDeviceAddress,
        callId: CallId,
        mediaMode: CallMediaMode,
        sessionDescription: String,
    ): CallPreparation<IncomingCallOfferResult> = mutex.withLock {
        // Offer checks run in order, and the first failure answers without reserving. Pending
        // commits and preparations in progress give retryable Failed results; the other cases give
        // permanent rejections. Unlike outgoing starts, a TERMINATED call does not block an offer.
        if (!admissionCurrent()) {
            return@withLock CallPreparation.immediate(
                PreparedCallOperation(IncomingCallOfferResult.Rejected("CALL_ADMISSION_REVOKED", true, state)),
            )
        }
        if (preparationClosed) {
            return@withLock CallPreparation.immediate(
                PreparedCallOperation(IncomingCallOfferResult.Rejected("CALL_RUNTIME_CLOSED", true, state)),
            )
        }
        if (pendingTerminalCommit != null) {
            return@withLock CallPreparation.immediate(
                PreparedCallOperation(IncomingCallOfferResult.Failed("CALL_TERMINAL_COMMIT_FAILED", true, state)),
            )
        }
        if (preparation != null) {
            return@withLock CallPreparation.immediate(
                PreparedCallOperation(IncomingCallOfferResult.Failed("CALL_PREPARATION_IN_PROGRESS", true, state)),
            )
        }
        if (state.phase != CallPhase.IDLE && state.phase != CallPhase.TERMINATED) {
            return@withLock CallPreparation.immediate(
                PreparedCallOperation(IncomingCallOfferResult.Rejected("CALL_ALREADY_IN_PROGRESS", true, state)),
            )
        }
        if (selectedRemoteDevice != null && sender != selectedRemoteDevice) {
            return@withLock CallPreparation.immediate(
                PreparedCallOperation(
                    IncomingCallOfferResult.Rejected("CALL_SELECTED_DEVICE_SCOPE_MISMATCH", true, state),
                ),
            )
        }
        // An offer from this device's own account, or with a blank session description, is refused
        // as invalid.
        if (sender.accountId == localAddress.accountId || sessionDescription.isBlank()) {
            return@withLock CallPreparation.immediate(
                PreparedCallOperation(IncomingCallOfferResult.Rejected("INVALID_CALL_OFFER", true, state)),
            )
        }
        if (!allowsIncomingPeer(sender.accountId)) {
            return@withLock CallPreparation.immediate(
                PreparedCallOperation(IncomingCallOfferResult.Rejected("CALL_PRIVACY_DENIED", true, state)),
            )
        }

        // A finished call must be reset before a new offer can be reserved, unless
        // this very call was already closed locally.
        val retiredTerminal = state.takeIf { it.phase == CallPhase.TERMINATED }
        // When the previous call has terminated, the new offer first asks whether this sender and
        // call id were already closed locally. A read error fails closed, a closed call is
        // refused, and otherwise the old call is reset.
        if (retiredTerminal != null) {
            val closed = try {
                terminalDispositions.isTerminal(sender, callId)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                return@withLock CallPreparation.immediate(
                    PreparedCallOperation(IncomingCallOfferResult.Failed("CALL_TERMINAL_READ_FAILED", true, state)),
                )
            }
            if (closed) {
                return@withLock CallPreparation.immediate(
                    PreparedCallOperation(IncomingCallOfferResult.Rejected("CALL_LOCAL_TERMINAL", true, state)),
                )
            }
            applyTransition(RavenCallStateMachine.transition(state, CallEvent.Reset))
        }

        // A new token ends the retired call's lifecycle, so its deferred work goes stale.
        lifecycleToken = Any()
        // The reserved ringing state stays in the ticket and does not enter state, which remains
        // IDLE until prepareRemoteOfferLocked applies RemoteOffer.
        val reserved = CallState(CallPhase.INCOMING_RINGING, callId, sender.accountId, mediaMode)
        val ticket = PreparationTicket(PreparationKind.OFFER, reserved, lifecycleToken, sender, retiredTerminal)
        preparation = ticket
        // Offers need TURN but no platform step; the defer callback is ignored because an offer
        // sends nothing after the lock.
        reservedPreparation(
            ticket,
            true,
            false,
            { IncomingCallOfferResult.Rejected("CALL_PREPARATION_STALE", true, it) },
        ) { inputs, _ ->
            prepareRemoteOfferLocked(sender, callId, mediaMode, sessionDescription, inputs)
        }
    }

    // Checks the sender, trust, terminal state, clock and TURN lease, then applies the offer and prepares
    // media before moving the call into the ringing state.
    private suspend fun prepareRemoteOfferLocked(
        sender: MessagingDeviceAddress,
        callId: CallId,
        mediaMode: CallMediaMode,
        sessionDescription: String,
        inputs: PreparationInputs
    ): IncomingCallOfferResult {
        val peerAccountId = sender.accountId
        // A permanent directory failure is refused, while a transient one is a retryable Failed;
        // commitPreparation may then restore the retired terminal state.
        val directory = when (val value = inputs.directory) {
            is RecipientDeviceBundleLookupResult.Ready -> value
            RecipientDeviceBundleLookupResult.NoActiveDevices ->
                return IncomingCallOfferResult.Rejected("NO_ACTIVE_PEER_DEVICES", true, state)
            is RecipientDeviceBundleLookupResult.Failure ->
                return if (value.permanent) IncomingCallOfferResult.Rejected(value.code, true, state)
                else IncomingCallOfferResult.Failed(value.code, true, state)
        }
        // Only a device present in the fresh directory may have sent the offer.
        val senderDevice = directory.devices.firstOrNull { it.address == sender }
            ?: return IncomingCallOfferResult.Rejected("CALL_OFFER_SENDER_NOT_ACTIVE", true, state)
        val preliminaryTrust = inputs.preliminaryTrust
        if (preliminaryTrust is CallSetupTrustResult.Rejected) {
            return IncomingCallOfferResult.Rejected(
                preliminaryTrust.code,
                preliminaryTrust.permanent,
                state
            )
        }
        // Trust is authorized a second time with the commit. A drop from VERIFIED_EXACT at the
        // preliminary check refuses the offer as a downgrade.
        val trust = safeTrustAuthorize(peerAccountId, directory)
        val allowed = when (trust) {
            is CallSetupTrustResult.Allowed -> {
                if (preliminaryTrust is CallSetupTrustResult.Allowed &&
                    preliminaryTrust.trustLevel == CallPeerTrustLevel.VERIFIED_EXACT &&
                    trust.trustLevel != CallPeerTrustLevel.VERIFIED_EXACT
                ) {
                    return IncomingCallOfferResult.Rejected(
                        "CALL_PEER_TRUST_DOWNGRADED",
                        true,
                        state
                    )
                }
                trust
            }
            is CallSetupTrustResult.Rejected -> return IncomingCallOfferResult.Rejected(
                trust.code,
                trust.permanent,
                state
            )
        }
        // Offers for calls already terminated locally are rejected before any accepted-offer side effect.
        try {
            // The terminal check is repeated because a terminal commit may have finished since
            // beginRemoteOffer looked.
            if (terminalDispositions.isTerminal(sender, callId)) {
                return IncomingCallOfferResult.Rejected("CALL_LOCAL_TERMINAL", true, state)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Terminal checks fail closed: a read failure prevents acceptance side effects.
            return IncomingCallOfferResult.Failed("CALL_TERMINAL_READ_FAILED", true, state)
        }
        // Admission and privacy are checked again just before side effects, because they may have
        // changed while inputs loaded.
        if (!admissionCurrent()) {
            return IncomingCallOfferResult.Rejected("CALL_ADMISSION_REVOKED", true, state)
        }
        if (!allowsIncomingPeer(peerAccountId)) {
            return IncomingCallOfferResult.Rejected("CALL_PRIVACY_DENIED", true, state)
        }
        val now = validNowOrNull() ?: return IncomingCallOfferResult.Failed(
            "INVALID_CALL_CLOCK",
            false,
            state
        )
        when (val value = inputs.turn ?: TurnCredentialAcquireResult.Failed("CALL_PREPARATION_STALE", false)) {
            is TurnCredentialAcquireResult.Ready -> Unit
            is TurnCredentialAcquireResult.Failed -> return IncomingCallOfferResult.Failed(
                value.code,
                value.retryable,
                state
            )
        }
        // turn was just matched as Ready, so adoptLease cannot return null here.
        val lease = checkNotNull(inputs.adoptLease())
        if (!lease.isUsableAt(now)) {
            lease.close()
            return IncomingCallOfferResult.Failed("TURN_CREDENTIAL_NOT_USABLE", true, state)
        }
        // Stored before WebRTC work, so cleanupCallResources releases it on any failure below.
        activeTurnLease = lease
        try {
            // The RemoteOffer transition is applied only after the remote offer is set and media
            // keys are prepared, so state never shows ringing for a call whose media could not be
            // set up.
            return when (val offer = safeApplyIncomingOffer(callId, mediaMode, sessionDescription, lease)) {
                IncomingWebRtcOfferResult.Applied -> {
                    when (val media = safePrepareMediaE2ee(
                        callId,
                        peerAccountId.value,
                        directory.devices,
                        allowed.trustLevel
                    )) {
                        MediaE2eePrepareResult.Ready -> {
                            val next = applyRequired(
                                RavenCallStateMachine.transition(
                                    state,
                                    CallEvent.RemoteOffer(
                                        callId,
                                        sender.accountId,
                                        mediaMode
                                    )
                                )
                            )
                            // All per-call incoming context is recorded only once the transition
                            // is accepted. Accept, ringing, reject and ICE depend on these fields.
                            if (next != null) {
                                state = next
                                incomingPeerBinding = CallPeerDeviceSetBinding.capture(
                                    peerAccountId.value,
                                    directory.devices
                                )
                                incomingPeerDevice = senderDevice
                                incomingAdmittedTrustLevel = allowed.trustLevel
                                // A fresh counter is made per incoming call; nothing sent for the
                                // earlier call shares it.
                                incomingOutboundSequence = CallSequenceCounter()
                                incomingRingingSent = false
                                incomingIceAffinity = CallIcePeerAffinity.incoming(
                                    directory.devices,
                                    sender
                                )
                                IncomingCallOfferResult.Ringing(
                                    state,
                                    allowed.trustLevel,
                                    directory.devices.map { it.address.deviceId }
                                )
                            } else {
                                // A rejected transition leaves state IDLE, so cleanup releases the
                                // lease and WebRTC and media resources but writes no terminal
                                // disposition.
                                cleanupCallResources(callId)
                                IncomingCallOfferResult.Failed(
                                    "CALL_STATE_REMOTE_OFFER_REJECTED",
                                    false,
                                    state
                                )
                            }
                        }
                        is MediaE2eePrepareResult.Failed -> {
                            // commitPreparation ends only outgoing calls, so an offer has to
                            // release its own resources on each failure path.
                            cleanupCallResources(callId)
                            IncomingCallOfferResult.Failed(media.code, media.retryable, state)
                        }
                    }
                }
                is IncomingWebRtcOfferResult.Failed -> {
                    cleanupCallResources(callId)
                    IncomingCallOfferResult.Failed(offer.code, offer.retryable, state)
                }
            }
        } catch (error: CancellationException) {
            // A cancellation midway through WebRTC or media work still tears down the call before
            // the cancellation propagates.
            failClosedAfterCancellation(
                callId,
                CallEvent.TransportFailed(callId)
            )
            throw error
        }
    }

    suspend fun notifyIncomingRinging(callId: CallId): IncomingCallLocalControlResult =
        prepareNotifyIncomingRinging(callId).complete()

    // The ringing dispatch is prepared under the lock and returned to run later; if no dispatch is
    // prepared, only the local result comes back.
    internal suspend fun prepareNotifyIncomingRinging(
        callId: CallId,
    ): PreparedCallOperation<IncomingCallLocalControlResult> =
        mutex.withLock {
            var deferredDispatch: PreparedCallOperation<IncomingCallLocalControlResult>? = null
            val localResult =
                prepareNotifyIncomingRingingLocked(callId) { dispatch -> deferredDispatch = dispatch }
            // Without a deferred dispatch the operation carries only the local result.
            deferredDispatch ?: PreparedCallOperation(localResult)
        }

    // Runs with [mutex] held; a prepared ringing dispatch is handed to [deferDispatch].
    private suspend fun prepareNotifyIncomingRingingLocked(
        callId: CallId,
        deferDispatch: (PreparedCallOperation<IncomingCallLocalControlResult>) -> Unit,
    ): IncomingCallLocalControlResult {
        val snapshot = state
        if (snapshot.callId != callId) {
            return IncomingCallLocalControlResult.Rejected(
                code = "WRONG_CALL",
                state = snapshot,
            )
        }
        if (snapshot.phase != CallPhase.INCOMING_RINGING) {
            return IncomingCallLocalControlResult.Rejected(
                code = "ILLEGAL_TRANSITION",
                state = snapshot,
            )
        }
        // Ringing is sent at most once. A repeat request while one is pending or sent just reports
        // Applied.
        if (incomingRingingSent || incomingRingingPending) {
            return IncomingCallLocalControlResult.Applied(snapshot)
        }
        val recipient = incomingPeerDevice
            ?: return IncomingCallLocalControlResult.Failed(
                code = "CALL_INCOMING_CONTEXT_MISSING",
                retryable = false,
                state = snapshot,
            )
        return prepareIncomingDispatchLocked(
            callId,
            recipient,
            CallSignalBody.Ringing,
            CallPhase.INCOMING_RINGING,
        ).also { dispatch ->
            if (dispatch.localResult is IncomingCallLocalControlResult.Applied) {
                // Marked pending only when a dispatch was prepared; a failed sequence reservation
                // has already ended the call.
                incomingRingingPending = true
            }
            deferDispatch(dispatch)
        }.localResult
    }

    suspend fun acceptIncoming(callId: CallId): IncomingCallLocalControlResult =
        prepareAcceptIncoming(callId).complete()

    // Accept has no TURN step; load re-reads the directory, and prepare creates the answer and its
    // deferred dispatch.
    internal suspend fun prepareAcceptIncoming(
        callId: CallId,
    ): PreparedCallOperation<IncomingCallLocalControlResult> =
        beginAcceptIncoming(callId).load().prepare()

    /** Reserves the ringing incoming call for acceptance; the answer is prepared once the inputs are loaded. */
    internal suspend fun beginAcceptIncoming(callId: CallId): CallPreparation<IncomingCallLocalControlResult> = mutex.withLock {
        if (preparationClosed) return@withLock CallPreparation.immediate(
            PreparedCallOperation(IncomingCallLocalControlResult.Rejected("CALL_RUNTIME_CLOSED", state)),
        )
        if (state.callId != callId) return@withLock CallPreparation.immediate(
            PreparedCallOperation(IncomingCallLocalControlResult.Rejected("WRONG_CALL", state)),
        )
        if (state.phase != CallPhase.INCOMING_RINGING) return@withLock CallPreparation.immediate(
            PreparedCallOperation(IncomingCallLocalControlResult.Rejected("ILLEGAL_TRANSITION", state)),
        )
        if (preparation != null) return@withLock CallPreparation.immediate(
            PreparedCallOperation(IncomingCallLocalControlResult.Rejected("CALL_PREPARATION_IN_PROGRESS", state)),
        )
        // The same call continues, so the ticket keeps the current lifecycle token and deferred
        // offer-time work stays valid.
        val ticket = PreparationTicket(PreparationKind.ACCEPT, state, lifecycleToken)
        preparation = ticket
        // Accept needs no TURN lease but does need the platform step.
        reservedPreparation(
            ticket,
            false,
            true,
            { IncomingCallLocalControlResult.Rejected("CALL_PREPARATION_STALE", it) },
        ) { inputs, defer ->
            prepareAcceptIncomingLocked(callId, inputs, defer)
        }
    }

    /**
     * Checks the ringing incoming call, re-authorizes the peer's trust and device set,
     * creates the answer and prepares its dispatch. A cancellation while answering fails the call closed.
     */
    private suspend fun prepareAcceptIncomingLocked(
        callId: CallId,
        preparationInputs: PreparationInputs,
        defer: (PreparedCallOperation<IncomingCallLocalControlResult>) -> Unit,
    ): IncomingCallLocalControlResult {
        // State is re-checked because the call may have been hung up while inputs loaded.
        if (state.callId != callId) return IncomingCallLocalControlResult.Rejected("WRONG_CALL", state)
        if (state.phase != CallPhase.INCOMING_RINGING) return IncomingCallLocalControlResult.Rejected("ILLEGAL_TRANSITION", state)
        // Missing offer-time context cannot be rebuilt, so acceptance fails without a retry.
        val peerAccountId = state.peerAccountId ?: return missingIncomingContext()
        val offerDevice = incomingPeerDevice ?: return missingIncomingContext()
        val binding = incomingPeerBinding ?: return missingIncomingContext()
        val originalAdmittedTrust = incomingAdmittedTrustLevel ?: return missingIncomingContext()

        val devices = when (val lookup = preparationInputs.directory) {
            is RecipientDeviceBundleLookupResult.Ready -> lookup
            // An empty directory means the peer's device set changed since the offer, so the call
            // ends as SecurityChanged.
            RecipientDeviceBundleLookupResult.NoActiveDevices -> {
                terminateAndCleanup(
                    callId,
                    CallEvent.SecurityChanged(callId),
                )
                return IncomingCallLocalControlResult.Rejected("CALL_PEER_DEVICE_SET_CHANGED", state)
            }

            is RecipientDeviceBundleLookupResult.Failure -> {
                // A transient lookup failure leaves the call ringing and reports a retryable
                // failure; only a permanent one ends the call.
                if (!lookup.permanent) {
                    return IncomingCallLocalControlResult.Failed(lookup.code, true, state)
                }
                terminateAndCleanup(
                    callId,
                    CallEvent.SecurityChanged(callId),
                )
                return IncomingCallLocalControlResult.Rejected(lookup.code, state)
            }
        }
        val trust = safeTrustAuthorize(peerAccountId, devices)
        val currentTrust = when (trust) {
            is CallSetupTrustResult.Allowed -> trust
            is CallSetupTrustResult.Rejected -> {
                // As with the directory, only a permanent trust rejection ends the call; a
                // transient one can be accepted again later.
                if (!trust.permanent) {
                    return IncomingCallLocalControlResult.Failed(trust.code, true, state)
                }
                terminateAndCleanup(
                    callId,
                    CallEvent.SecurityChanged(callId),
                )
                return IncomingCallLocalControlResult.Rejected(trust.code, state)
            }
        }
        // The level admitted with the offer is the baseline. For example, an offer admitted as
        // VERIFIED_EXACT that now authorizes at a lower level ends the call as a downgrade.
        if (originalAdmittedTrust == CallPeerTrustLevel.VERIFIED_EXACT &&
            currentTrust.trustLevel != CallPeerTrustLevel.VERIFIED_EXACT
        ) {
            terminateAndCleanup(
                callId,
                CallEvent.SecurityChanged(callId),
            )
            return IncomingCallLocalControlResult.Rejected("CALL_PEER_TRUST_DOWNGRADED", state)
        }

        // The offering device must still be active, and the whole device set must still match the
        // binding captured with the offer.
        val recipientDevice = devices.devices.firstOrNull { it.address == offerDevice.address }
        // A binding check that throws counts as a changed device set.
        val bindingCurrent =
            try {
                binding.matches(peerAccountId.value, devices.devices)
            } catch (error: Exception) {
                false
            }
        if (!bindingCurrent || recipientDevice == null) {
            terminateAndCleanup(
                callId,
                CallEvent.SecurityChanged(callId),
            )
            return IncomingCallLocalControlResult.Rejected("CALL_PEER_DEVICE_SET_CHANGED", state)
        }
        // Admission revoked while the call rang ends it as SecurityChanged rather than answering.
        if (!admissionCurrent()) {
            terminateAndCleanup(
                callId,
                CallEvent.SecurityChanged(callId),
            )
            return IncomingCallLocalControlResult.Rejected("CALL_ADMISSION_REVOKED", state)
        }
        try {
            return when (val answer = safeCreateIncomingAnswer(callId)) {
                is WebRtcIncomingAnswerResult.Ready -> {
                    // The state moves to the accepted phase before the answer is sent, and the
                    // dispatch later checks for NEGOTIATING.
                    val accepted = applyRequired(
                        RavenCallStateMachine.transition(
                            state,
                            CallEvent.LocalAccept(callId),
                        ),
                    ) ?: return IncomingCallLocalControlResult.Rejected("ILLEGAL_TRANSITION", state)
                    state = accepted
                    // The answer goes only to the device that sent the offer.
                    val prepared = prepareIncomingDispatchLocked(
                        callId,
                        recipientDevice,
                        CallSignalBody.Answer(answer.sessionDescription),
                        CallPhase.NEGOTIATING,
                    )
                    // The prepared dispatch replaces the plain local result inside
                    // commitPreparation.
                    defer(prepared)
                    prepared.localResult
                }
                is WebRtcIncomingAnswerResult.Failed -> {
                    terminateAndCleanup(
                        callId,
                        CallEvent.TransportFailed(callId),
                    )
                    // An answer that cannot be created ends the call, so the failure is not
                    // retryable.
                    IncomingCallLocalControlResult.Failed(answer.code, false, state)
                }
            }
        } catch (cancelled: CancellationException) {
            failClosedAfterCancellation(callId, CallEvent.TransportFailed(callId))
            throw cancelled
        }
    }

    /** Rejects a ringing incoming call locally and sends a best-effort reject signal. */
    suspend fun rejectIncoming(
        callId: CallId,
        reason: CallRejectReason = CallRejectReason.DECLINED,
    ): IncomingCallLocalControlResult = prepareRejectIncoming(callId, reason).complete()

    /**
     * Commits the locked local reject transition, then returns a post-lock signal action for the
     * caller to execute.
     */
    internal suspend fun prepareRejectIncoming(
        callId: CallId,
        reason: CallRejectReason,
    ): PreparedCallOperation<IncomingCallLocalControlResult> = mutex.withLock {
        // The terminal transition is committed under the lock; the reject signal, if any, is
        // returned to run later.
        var deferred: PreparedCallOperation<IncomingCallLocalControlResult>? = null
        val local = prepareRejectIncomingLocked(callId, reason) { deferred = it }
        deferred ?: PreparedCallOperation(local)
    }

    // Must be called with the mutex held; hands the post-lock reject signal to [defer].
    private suspend fun prepareRejectIncomingLocked(
        callId: CallId,
        reason: CallRejectReason,
        defer: (PreparedCallOperation<IncomingCallLocalControlResult>) -> Unit,
    ): IncomingCallLocalControlResult {
        val currentCallId = state.callId
        if (currentCallId == null || currentCallId != callId) {
            return IncomingCallLocalControlResult.Rejected("WRONG_CALL", state)
        }
        if (state.phase != CallPhase.INCOMING_RINGING) {
            return IncomingCallLocalControlResult.Rejected("ILLEGAL_TRANSITION", state)
        }
        // The recipient, sequence and dispatcher are taken before the terminal event, because
        // cleanupCallResources clears incomingPeerDevice and incomingOutboundSequence.
        val recipient = incomingPeerDevice
        // A reservation error leaves the sequence null, so no signal is sent but the local reject
        // still stands.
        val sequence: Long? = try {
            incomingOutboundSequence?.reserve()
        } catch (e: Exception) {
            null
        }
        val dispatcher = newOutboundDispatcher()
        // The terminal commit must not be abandoned once started.
        val terminal = withContext(NonCancellable) {
            applyTerminalEvent(callId, CallEvent.LocalReject(callId))
        }
        // A failed durable commit is a non-retryable Failed, while any other refusal is Rejected;
        // either way the terminal state stands.
        if (terminal is CallCoordinatorEventResult.Rejected) {
            return if (terminal.code == "CALL_TERMINAL_COMMIT_FAILED") {
                IncomingCallLocalControlResult.Failed(terminal.code, false, state)
            } else {
                IncomingCallLocalControlResult.Rejected(terminal.code, state)
            }
        }
        val terminalState = state
        val local: IncomingCallLocalControlResult = IncomingCallLocalControlResult.Applied(terminalState)
        // Without a recipient or sequence the call is still rejected locally, but the result
        // reports that the peer could not be told.
        if (recipient != null && sequence != null) {
            defer(
                PreparedCallOperation(local, {
                    sendRejectSignal(dispatcher, callId, recipient, sequence, reason, local, terminalState)
                }),
            )
            return local
        }
        return IncomingCallLocalControlResult.Failed("CALL_INCOMING_CONTEXT_MISSING", false, terminalState)
    }

    /** Applies the remote ringing transition under the lock. */
    override suspend fun onRemoteRinging(callId: CallId): CallCoordinatorEventResult = mutex.withLock {
        // This overload carries no sender, so the state machine alone decides whether
        // RemoteRinging applies.
        applyTransition(
            RavenCallStateMachine.transition(
                state = state,
                event = CallEvent.RemoteRinging(callId),
            ),
        )
    }

    override suspend fun onRemoteRinging(sender: MessagingDeviceAddress, callId: CallId): CallCoordinatorEventResult {
        return mutex.withLock {
            // The sender must pass the remote control check before the ringing transition is
            // tried.
            if (!isRemoteControlSenderAllowed(sender)) {
                rejectEvent("CALL_RUNTIME_WRONG_DEVICE")
            } else {
                applyTransition(
                    RavenCallStateMachine.transition(
                        state = state,
                        event = CallEvent.RemoteRinging(callId),
                    ),
                )
            }
        }
    }

    // This overload carries no sender, so the answer is applied without device selection, trust
    // re-check or hangups to other devices.
    override suspend fun onRemoteAnswer(callId: CallId, sessionDescription: String): CallCoordinatorEventResult {
        return mutex.withLock {
            applyLegacyRemoteAnswer(
                callId = callId,
                sessionDescription = sessionDescription,
            )
        }
    }

    override suspend fun onRemoteAnswer(sender: MessagingDeviceAddress, callId: CallId, sessionDescription: String): CallCoordinatorEventResult {
        return prepareRemoteAnswer(sender, callId, sessionDescription).complete()
    }

    // Runs begin and load; the caller completes, which sends hangups to the devices that did not
    // answer.
    internal suspend fun prepareRemoteAnswer(sender: MessagingDeviceAddress, callId: CallId, sessionDescription: String): PreparedCallOperation<CallCoordinatorEventResult> {
        return beginRemoteAnswer(sender, callId, sessionDescription).load().prepare()
    }

    internal suspend fun beginRemoteAnswer(sender: MessagingDeviceAddress, callId: CallId, sessionDescription: String):
        CallPreparation<CallCoordinatorEventResult> = mutex.withLock {
        // Checks run in order and the first failure answers without reserving.
        if (preparationClosed) return@withLock CallPreparation.immediate(
            PreparedCallOperation(rejectEvent("CALL_RUNTIME_CLOSED")),
        )
        if (state.callId != callId) return@withLock CallPreparation.immediate(
            PreparedCallOperation(rejectEvent("WRONG_CALL")),
        )
        if (state.phase != CallPhase.OUTGOING_DIALING && state.phase != CallPhase.OUTGOING_RINGING) {
            return@withLock CallPreparation.immediate(
                PreparedCallOperation(rejectEvent("ILLEGAL_TRANSITION")),
            )
        }
        if (preparation != null) return@withLock CallPreparation.immediate(
            PreparedCallOperation(rejectEvent("CALL_PREPARATION_IN_PROGRESS")),
        )
        // The answer must come from the called account and from one of the devices the call was sent to.
        val admitted = sender.accountId == state.peerAccountId && outgoingPeerDevices.any { it.address == sender }
        // An answer from a device outside the signaled set ends the call at once as
        // SecurityChanged.
        if (!admitted) {
            terminateAndCleanup(callId, CallEvent.SecurityChanged(callId))
            return@withLock CallPreparation.immediate(
                PreparedCallOperation(rejectEvent("CALL_ANSWER_DEVICE_NOT_ADMITTED")),
            )
        }
        // The ticket records the answering sender; answers need neither TURN nor the platform
        // step.
        val ticket = PreparationTicket(PreparationKind.ANSWER, state, lifecycleToken, sender)
        preparation = ticket
        reservedPreparation(
            ticket,
            false,
            false,
            { CallCoordinatorEventResult.Rejected("CALL_PREPARATION_STALE", it) },
        ) { inputs, defer ->
            prepareRemoteAnswerLocked(sender, callId, sessionDescription, inputs, defer)
        }
    }

    // Runs under the mutex inside commitPreparation. It re-checks the call, revalidates the device
    // set and trust, pins the answering device, applies the answer, drains buffered ICE, and
    // registers hangups for the other devices.
    private suspend fun prepareRemoteAnswerLocked(
        sender: MessagingDeviceAddress,
        callId: CallId,
        answerSdp: String,
        inputs: PreparationInputs,
        defer: (PreparedCallOperation<CallCoordinatorEventResult>) -> Unit
    ): CallCoordinatorEventResult {
        if (state.callId != callId) {
            return rejectEvent("WRONG_CALL")
        }
        if (state.phase != CallPhase.OUTGOING_DIALING && state.phase != CallPhase.OUTGOING_RINGING) {
            return rejectEvent("ILLEGAL_TRANSITION")
        }
        // A non-null code means the selection no longer holds; for every code except missing
        // context, the call has already ended.
        revalidateOutgoingSelection(callId, sender, inputs.directory)?.let { code ->
            return rejectEvent(code)
        }
        val affinity = outgoingIceAffinity ?: return rejectEvent("CALL_OUTGOING_CONTEXT_MISSING")
        // Pinning the answering device decides later ICE routing; a refusal ends the call as
        // SecurityChanged.
        if (!affinity.selectOutgoingPeer(sender)) {
            terminateAndCleanup(callId, CallEvent.SecurityChanged(callId))
            return rejectEvent("CALL_ANSWER_DEVICE_MISMATCH")
        }
        // Any exception from applying the answer becomes a retryable failure that then ends the
        // call.
        when (val applied = try {
            webRtcController.applyRemoteAnswer(callId, answerSdp)
        } catch (error: CancellationException) {
            failClosedAfterCancellation(callId, CallEvent.TransportFailed(callId))
            throw error
        } catch (error: Exception) {
            WebRtcRemoteAnswerResult.Failed("WEBRTC_REMOTE_ANSWER_FAILED", true)
        }) {
            is WebRtcRemoteAnswerResult.Failed -> {
                terminateAndCleanup(callId, CallEvent.TransportFailed(callId))
                return CallCoordinatorEventResult.Rejected(applied.code, state)
            }
            else -> Unit
        }
        val transition = applyTransition(RavenCallStateMachine.transition(state, CallEvent.RemoteAnswer(callId)))
        // A refused transition is returned before buffered ICE is touched.
        if (transition is CallCoordinatorEventResult.Rejected) return transition
        // Candidates this device sent before answering are applied now; the first one that fails
        // ends the call.
        pendingRemoteIce.drainSelected(sender).forEach { candidate ->
            when (val ice = safeAddRemoteIce(callId, candidate)) {
                WebRtcRemoteIceResult.Applied -> Unit
                is WebRtcRemoteIceResult.Failed -> {
                    terminateAndCleanup(callId, CallEvent.TransportFailed(callId))
                    return CallCoordinatorEventResult.Rejected(ice.code, state)
                }
            }
        }
        // Captured under the lock, so the deferred hangups stop once the call's lifecycle changes.
        val capturedLifecycleToken = lifecycleToken
        val capturedDispatcher = newOutboundDispatcher()
        val sequenceCounter = outgoingOutboundSequence
        // The other devices of the peer that did not answer get a cancel signal.
        val cancellationAttempts = outgoingPeerDevices
            .filter { peer -> peer.address != sender }
            .mapNotNull { peer ->
                val reservation = try {
                    sequenceCounter?.reserve()
                } catch (error: Exception) {
                    null
                } ?: return@mapNotNull null
                peer to reservation
            }
        // The hangups run after the lock is released; the local transition result is what the
        // caller sees first.
        defer(PreparedCallOperation(transition) {
            sendAnsweredElsewhereHangups(cancellationAttempts, capturedDispatcher, callId, capturedLifecycleToken)
        })
        return transition
    }

    // Remote reject and remote hangup handlers: each applies a terminal call event under the coordinator's mutex.
    override suspend fun onRemoteReject(callId: CallId): CallCoordinatorEventResult = mutex.withLock {
        applyTerminalEvent(callId, CallEvent.RemoteReject(callId))
    }

    // The sender must pass the control check before the terminal event is applied.
    override suspend fun onRemoteReject(sender: MessagingDeviceAddress, callId: CallId): CallCoordinatorEventResult = mutex.withLock {
        if (!isRemoteControlSenderAllowed(sender)) {
            return@withLock rejectEvent("CALL_RUNTIME_WRONG_DEVICE")
        }
        applyTerminalEvent(callId, CallEvent.RemoteReject(callId))
    }

    override suspend fun onRemoteHangup(callId: CallId): CallCoordinatorEventResult = mutex.withLock {
        applyTerminalEvent(callId, CallEvent.RemoteHangup(callId))
    }

    // Same gate as remote reject; a hangup from an unrelated device is refused without ending the
    // call.
    override suspend fun onRemoteHangup(sender: MessagingDeviceAddress, callId: CallId): CallCoordinatorEventResult = mutex.withLock {
        if (!isRemoteControlSenderAllowed(sender)) {
            return@withLock rejectEvent("CALL_RUNTIME_WRONG_DEVICE")
        }
        applyTerminalEvent(callId, CallEvent.RemoteHangup(callId))
    }

    override suspend fun onRemoteIceCandidate(
        sender: MessagingDeviceAddress,
        callId: CallId,
        candidate: CallSignalBody.IceCandidate,
    ): CallIceRuntimeResult = mutex.withLock {
        // Remote ICE is accepted only for the current call in a live phase with a known affinity.
        val exactCallId = state.callId
        if (exactCallId == null || exactCallId != callId) {
            return@withLock CallIceRuntimeResult.Rejected("CALL_ICE_WRONG_CALL")
        }

        if (state.phase == CallPhase.IDLE || state.phase == CallPhase.TERMINATED) {
            return@withLock CallIceRuntimeResult.Rejected("CALL_ICE_ILLEGAL_PHASE")
        }

        val affinity = activeIceAffinity()
            ?: return@withLock CallIceRuntimeResult.Rejected("CALL_ICE_CONTEXT_MISSING")

        // The affinity decides per sender whether to refuse, buffer until an answer picks the
        // device, or apply.
        when (affinity.remoteDecision(sender)) {
            RemoteIceAffinityDecision.Reject ->
                return@withLock CallIceRuntimeResult.Rejected("CALL_ICE_WRONG_DEVICE")
            RemoteIceAffinityDecision.BufferUntilAnswer -> {
                // Buffering applies only while an outgoing call waits for its answer.
                if (state.phase != CallPhase.OUTGOING_DIALING && state.phase != CallPhase.OUTGOING_RINGING) {
                    return@withLock CallIceRuntimeResult.Rejected("CALL_ICE_ILLEGAL_PHASE")
                }

                // A false return from the buffer is reported as full, and the candidate is
                // dropped.
                if (!pendingRemoteIce.add(sender, candidate)) {
                    return@withLock CallIceRuntimeResult.Rejected("CALL_ICE_BUFFER_FULL")
                }
                return@withLock CallIceRuntimeResult.Buffered
            }
            RemoteIceAffinityDecision.Apply -> Unit
        }

        // Even an allowed sender's candidate is refused in phases where WebRTC cannot take it,
        // such as outgoing dialing.
        if (!canApplyRemoteIceNow(state.phase)) {
            return@withLock CallIceRuntimeResult.Rejected("CALL_ICE_ILLEGAL_PHASE")
        }

        when (val result = safeAddRemoteIce(callId, candidate)) {
            WebRtcRemoteIceResult.Applied -> CallIceRuntimeResult.Applied
            is WebRtcRemoteIceResult.Failed -> CallIceRuntimeResult.Failed(result.code, result.retryable)
        }
    }

    override suspend fun onLocalIceCandidate(
        callId: CallId,
        candidate: CallSignalBody.IceCandidate,
    ): CallIceRuntimeResult = prepareLocalIceCandidate(callId, candidate).complete()

    // Sequences are reserved under the lock; the sends run later through a
    // LocalIceCandidateSender.
    internal suspend fun prepareLocalIceCandidate(
        callId: CallId,
        candidate: CallSignalBody.IceCandidate,
    ): PreparedCallOperation<CallIceRuntimeResult> = mutex.withLock {
        var deferred: PreparedCallOperation<CallIceRuntimeResult>? = null
        val result = prepareLocalIceCandidateLocked(callId, candidate) { operation ->
            deferred = operation
        }
        // Without a registered operation, the result is wrapped with no deferred work.
        deferred ?: PreparedCallOperation(result)
    }

    private suspend fun prepareLocalIceCandidateLocked(
        callId: CallId,
        candidate: CallSignalBody.IceCandidate,
        defer: (PreparedCallOperation<CallIceRuntimeResult>) -> Unit
    ): CallIceRuntimeResult {
        val current = state.callId
        if (current == null || current != callId) {
            return CallIceRuntimeResult.Rejected("CALL_ICE_WRONG_CALL")
        }
        if (state.phase == CallPhase.IDLE || state.phase == CallPhase.TERMINATED) {
            return CallIceRuntimeResult.Rejected("CALL_ICE_ILLEGAL_PHASE")
        }
        val affinity = activeIceAffinity()
            ?: return CallIceRuntimeResult.Rejected("CALL_ICE_CONTEXT_MISSING")
        // The incoming counter takes precedence when both directions have one.
        val counter = activeOutboundSequence()
            ?: return CallIceRuntimeResult.Failed("CALL_SIGNAL_SEQUENCE_UNAVAILABLE", false)
        // The affinity decides which peer devices receive local candidates; none gives a
        // rejection.
        val recipients = affinity.localRecipients()
        if (recipients.isEmpty()) {
            return CallIceRuntimeResult.Rejected("CALL_ICE_NO_RECIPIENT")
        }
        val token = lifecycleToken
        val dispatcher = newOutboundDispatcher()
        // A sequence number is reserved for every recipient up front; running out ends the call.
        val dispatches = try {
            // One sequence per recipient, all taken up front. For example, two recipients take two
            // consecutive numbers, and a reservation that throws ends the call.
            recipients.map { it to counter.reserve() }
        } catch (e: Exception) {
            terminateAndCleanup(callId, CallEvent.TransportFailed(callId))
            return CallIceRuntimeResult.Failed("CALL_SIGNAL_SEQUENCE_EXHAUSTED", false)
        }
        val local: CallIceRuntimeResult = CallIceRuntimeResult.Applied
        // Cancelling the deferred send ends the call, but only if its lifecycle token still
        // matches.
        defer(
            PreparedCallOperation(
                local,
                LocalIceCandidateSender(dispatches, this, dispatcher, callId, candidate, local, token)::send,
                { cancelPreparedCall(callId, token) }
            )
        )
        return local
    }

    suspend fun onTransportConnected(callId: CallId): CallCoordinatorEventResult = mutex.withLock {
        // With admission revoked, only this call is ended; a connect for another call id leaves
        // state alone.
        if (!admissionCurrent()) {
            if (state.callId == callId) {
                terminateAndCleanup(callId, CallEvent.SecurityChanged(callId))
            }
            return@withLock rejectEvent("CALL_ADMISSION_REVOKED")
        }
        // TransportConnected moves the call toward ACTIVE or into SECURING_MEDIA; a refusal leaves
        // state unchanged.
        val securedState = applyRequired(
            RavenCallStateMachine.transition(state, CallEvent.TransportConnected(callId))
        ) ?: return@withLock rejectEvent("TRANSPORT_CONNECTED_ILLEGAL_TRANSITION")
        state = securedState
        // A call that is already active needs no media security step.
        if (state.phase == CallPhase.ACTIVE) {
            return@withLock CallCoordinatorEventResult.Applied(state)
        }
        if (state.phase != CallPhase.SECURING_MEDIA) {
            return@withLock rejectEvent("MEDIA_SECURITY_PHASE_NOT_REACHED")
        }
        // Media encryption is turned on only after the transport connects; MediaE2eeReady then
        // completes the call.
        when (val media = safeActivateMediaE2ee(callId)) {
            MediaE2eeActivationResult.Ready -> {
                if (admissionCurrent()) {
                    applyTransition(RavenCallStateMachine.transition(state, CallEvent.MediaE2eeReady(callId)))
                } else {
                    // Admission was revoked while media security was being activated.
                    terminateAndCleanup(callId, CallEvent.SecurityChanged(callId))
                    rejectEvent("CALL_ADMISSION_REVOKED")
                }
            }
            is MediaE2eeActivationResult.Failed -> {
                // A media security failure ends the call with MediaE2eeFailed and reports the
                // controller's code.
                terminateAndCleanup(callId, CallEvent.MediaE2eeFailed(callId))
                CallCoordinatorEventResult.Rejected(media.code, state)
            }
        }
    }

    suspend fun transportFailed(callId: CallId): CallCoordinatorEventResult =
        mutex.withLock { applyTerminalEvent(callId, CallEvent.TransportFailed(callId)) }

    suspend fun timedOut(callId: CallId): CallCoordinatorEventResult =
        mutex.withLock { applyTerminalEvent(callId, CallEvent.TimedOut(callId)) }

    // Commits the local hangup, then runs the peer notification the prepare step built.
    suspend fun hangup(callId: CallId): CallCoordinatorEventResult =
        prepareHangup(callId).notifyPeer()

    /**
     * Prepare phase for a local hangup. The terminal event is applied under the coordinator lock.
     * For the active call with known recipients, one signal sequence is reserved per recipient and
     * the returned handle carries a notifier that sends the hangup signal when the peer is notified.
     */
    internal suspend fun prepareHangup(callId: CallId): PreparedCallHangup {
        return mutex.withLock {
            // A live call gets notifications; any other state goes straight to the terminal event.
            if (state.callId == callId && state.phase != CallPhase.IDLE && state.phase != CallPhase.TERMINATED) {
                // Recipients and counter are read before the terminal event, because cleanup
                // clears the affinities and counters.
                val recipients = activeIceAffinity()?.localRecipients().orEmpty()
                val counter = activeOutboundSequence()
                // A hangup during a preparation that has no recipients yet has nobody to notify,
                // so the local terminal result alone is success.
                val preparationOnly = preparation != null && recipients.isEmpty()
                // The terminal transition of the active call is not interrupted by cancellation.
                val terminal = withContext(NonCancellable) {
                    applyTerminalEvent(callId, CallEvent.LocalHangup(callId))
                }
                if (terminal is CallCoordinatorEventResult.Rejected) {
                    return@withLock PreparedCallHangup(terminal)
                }
                if (counter == null || recipients.isEmpty()) {
                    return@withLock if (preparationOnly) {
                        PreparedCallHangup(terminal)
                    } else {
                        PreparedCallHangup(rejectEvent("CALL_HANGUP_CONTEXT_MISSING"))
                    }
                }
                val dispatches = mutableListOf<Pair<RecipientDeviceKeyBundle, Long>>()
                var reservationCode: String? = null
                // A reservation that throws stops the loop and records the code; devices reserved
                // before it are still notified.
                for (recipient in recipients) {
                    val sequence = try {
                        counter.reserve()
                    } catch (_: Exception) {
                        reservationCode = reservationCode ?: "CALL_SIGNAL_SEQUENCE_EXHAUSTED"
                        break
                    }
                    dispatches += recipient to sequence
                }
                val terminalState = state
                val dispatcher = newOutboundDispatcher()
                return@withLock PreparedCallHangup(
                    localResult = terminal,
                    notification = HangupSignalSender(
                        dispatches = dispatches,
                        dispatcher = dispatcher,
                        callId = callId,
                        failureCode = reservationCode,
                        terminal = terminal,
                        terminalState = terminalState
                    )::send
                )
            }
            // This covers hangups outside a live call, such as an incoming offer still being
            // prepared, where applyTerminalEvent ends the reserved snapshot.
            val terminal = applyTerminalEvent(callId, CallEvent.LocalHangup(callId))
            PreparedCallHangup(terminal)
        }
    }

    suspend fun securityChanged(callId: CallId): CallCoordinatorEventResult =
        mutex.withLock {
            applyTerminalEvent(callId, CallEvent.SecurityChanged(callId))
        }

    suspend fun resetTerminated(expectedCallId: CallId): CallCoordinatorEventResult = mutex.withLock {
        // Only a matching terminated call with no preparation may be reset, and a pending commit
        // must succeed first.
        if (preparation != null || state.callId != expectedCallId) {
            return@withLock rejectEvent("CALL_OPERATION_STALE")
        }
        if (state.phase != CallPhase.TERMINATED) return@withLock rejectEvent("ILLEGAL_TRANSITION")
        pendingTerminalCommit?.let { pending ->
            retryTerminalCommitLocked(pending).let { retry ->
                if (retry is CallCoordinatorEventResult.Rejected) return@withLock retry
            }
        }
        applyTransition(RavenCallStateMachine.transition(state, CallEvent.Reset))
    }

    suspend fun reset(): CallCoordinatorEventResult = mutex.withLock {
        // A pending commit has to succeed before any reset.
        pendingTerminalCommit?.let { pending ->
            retryTerminalCommitLocked(pending).let { retry ->
                if (retry is CallCoordinatorEventResult.Rejected) return@withLock retry
            }
        }
        val ticket = preparation
        // Without a preparation, a plain Reset transition is enough.
        if (ticket == null) {
            return@withLock applyTransition(RavenCallStateMachine.transition(state, CallEvent.Reset))
        }
        // Tear down the pending preparation even if the caller is cancelled.
        withContext(NonCancellable) {
            val callId = checkNotNull(ticket.snapshot.callId)
            applyTerminalEvent(callId, CallEvent.TransportFailed(callId))
            state = CallState()
        }
        CallCoordinatorEventResult.Applied(state)
    }

    private suspend fun applyLegacyRemoteAnswer(
        callId: CallId,
        sessionDescription: String
    ): CallCoordinatorEventResult {
        // Only an outgoing call that is dialing or ringing can take an answer.
        if (state.callId != callId) return rejectEvent("WRONG_CALL")
        if (state.phase != CallPhase.OUTGOING_DIALING && state.phase != CallPhase.OUTGOING_RINGING) {
            return rejectEvent("ILLEGAL_TRANSITION")
        }
        val remoteAnswer = try {
            webRtcController.applyRemoteAnswer(callId, sessionDescription)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            WebRtcRemoteAnswerResult.Failed("WEBRTC_REMOTE_ANSWER_FAILED", retryable = true)
        }
        if (remoteAnswer is WebRtcRemoteAnswerResult.Failed) {
            terminateAndCleanup(callId, CallEvent.TransportFailed(callId))
            return CallCoordinatorEventResult.Rejected(remoteAnswer.code, state)
        }
        return applyTransition(RavenCallStateMachine.transition(state, CallEvent.RemoteAnswer(callId)))
    }

    // Returns null while the outgoing selection is still valid; otherwise ends the call and returns the failure code.
    private suspend fun revalidateOutgoingSelection(callId: CallId, sender: MessagingDeviceAddress, directory: RecipientDeviceBundleLookupResult): String? {
        // Missing context returns a code without ending the call.
        val peerAccountId = state.peerAccountId ?: return "CALL_OUTGOING_CONTEXT_MISSING"
        val binding = outgoingPeerBinding ?: return "CALL_OUTGOING_CONTEXT_MISSING"
        val admittedTrust = outgoingAdmittedTrustLevel ?: return "CALL_OUTGOING_CONTEXT_MISSING"
        // A sender from another account, or one outside the signaled devices, ends the call as
        // SecurityChanged.
        if (sender.accountId != peerAccountId || outgoingPeerDevices.none { it.address == sender }) {
            terminateAndCleanup(callId, CallEvent.SecurityChanged(callId))
            return "CALL_ANSWER_DEVICE_NOT_ADMITTED"
        }
        // Permanent trust or directory failures end the call as SecurityChanged, transient ones as
        // TransportFailed; a downgrade, a binding mismatch or a missing sender device counts as a
        // device-set change.
        return when (directory) {
            is RecipientDeviceBundleLookupResult.Ready -> when (val trust = safeTrustAuthorize(peerAccountId, directory)) {
                is CallSetupTrustResult.Allowed -> if (
                    admittedTrust == CallPeerTrustLevel.VERIFIED_EXACT &&
                    trust.trustLevel != CallPeerTrustLevel.VERIFIED_EXACT
                ) {
                    terminateAndCleanup(callId, CallEvent.SecurityChanged(callId))
                    "CALL_PEER_TRUST_DOWNGRADED"
                } else {
                    val matches = try {
                        binding.matches(peerAccountId.value, directory.devices)
                    } catch (e: Exception) {
                        false
                    }
                    if (!matches || directory.devices.none { it.address == sender }) {
                        terminateAndCleanup(callId, CallEvent.SecurityChanged(callId))
                        "CALL_PEER_DEVICE_SET_CHANGED"
                    } else {
                        null
                    }
                }
                is CallSetupTrustResult.Rejected -> {
                    terminateAndCleanup(callId, if (trust.permanent) CallEvent.SecurityChanged(callId) else CallEvent.TransportFailed(callId))
                    trust.code
                }
            }
            RecipientDeviceBundleLookupResult.NoActiveDevices -> {
                terminateAndCleanup(callId, CallEvent.SecurityChanged(callId))
                "CALL_PEER_DEVICE_SET_CHANGED"
            }
            is RecipientDeviceBundleLookupResult.Failure -> {
                terminateAndCleanup(callId, if (directory.permanent) CallEvent.SecurityChanged(callId) else CallEvent.TransportFailed(callId))
                directory.code
            }
        }
    }

    // During an offer preparation only the offering device may send control signals. After that
    // the sender must belong to the peer account and must not be refused by the affinity, so
    // devices still waiting for an answer are accepted.
    private fun isRemoteControlSenderAllowed(sender: MessagingDeviceAddress): Boolean {
        val current = preparation
        if (current?.kind == PreparationKind.OFFER) return current.sender == sender
        val peerAccountId = state.peerAccountId
        if (peerAccountId == null || peerAccountId != sender.accountId) return false
        val affinity = activeIceAffinity() ?: return false
        return affinity.remoteDecision(sender) != RemoteIceAffinityDecision.Reject
    }

    // The incoming affinity takes precedence when both are set; cleanup clears both.
    private fun activeIceAffinity(): CallIcePeerAffinity? = incomingIceAffinity ?: outgoingIceAffinity

    private fun activeOutboundSequence(): CallSequenceCounter? = incomingOutboundSequence ?: outgoingOutboundSequence

    // Remote ICE is applied only in these phases; outgoing phases buffer it instead.
    private fun canApplyRemoteIceNow(phase: CallPhase): Boolean = when (phase) {
        CallPhase.INCOMING_RINGING,
        CallPhase.NEGOTIATING,
        CallPhase.SECURING_MEDIA,
        CallPhase.ACTIVE -> true
        else -> false
    }

    // The safe* helpers rethrow cancellation and turn any other failure into a fallback result.
    private suspend fun safeDirectoryLookup(peerAccountId: MessagingAccountId): RecipientDeviceBundleLookupResult =
        try {
            directoryLookup.load(peerAccountId.value)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // A lookup exception counts as permanent, which ends an outgoing setup as
            // SecurityChanged.
            RecipientDeviceBundleLookupResult.Failure("DIRECTORY_LOOKUP_FAILED", permanent = true)
        }

    private suspend fun safeTrustAuthorize(
        peerAccountId: MessagingAccountId,
        ready: RecipientDeviceBundleLookupResult.Ready
    ): CallSetupTrustResult =
        try {
            trustGate.authorize(peerAccountId.value, ready.devices, ready.directoryRevision)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // An authorization exception is a permanent rejection, so it is treated as a refusal
            // rather than a retryable error.
            CallSetupTrustResult.Rejected(
                code = "TRUST_AUTHORIZATION_FAILED",
                permanent = true
            )
        }

    private suspend fun safeAcquireTurn(callId: CallId): TurnCredentialAcquireResult =
        try {
            turnCredentialSource.acquire(callId, localAddress)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // TURN exceptions are retryable, because the start failed before any call state beyond
            // the reservation was built.
            TurnCredentialAcquireResult.Failed("TURN_CREDENTIAL_ACQUIRE_FAILED", retryable = true)
        }

    private suspend fun safeCreateOffer(
        callId: CallId,
        mediaMode: CallMediaMode,
        lease: TurnCredentialLease
    ): WebRtcOutgoingOfferResult =
        try {
            webRtcController.createOutgoingOffer(callId, mediaMode, lease)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            WebRtcOutgoingOfferResult.Failed("WEBRTC_OFFER_FAILED", retryable = true)
        }

    private suspend fun safeApplyIncomingOffer(
        callId: CallId,
        mediaMode: CallMediaMode,
        sessionDescription: String,
        lease: TurnCredentialLease
    ): IncomingWebRtcOfferResult =
        try {
            webRtcController.applyRemoteOffer(callId, mediaMode, sessionDescription, lease)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            IncomingWebRtcOfferResult.Failed("WEBRTC_INCOMING_OFFER_FAILED", retryable = true)
        }

    private suspend fun safeCreateIncomingAnswer(callId: CallId): WebRtcIncomingAnswerResult =
        try {
            webRtcController.createIncomingAnswer(callId)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            WebRtcIncomingAnswerResult.Failed("WEBRTC_INCOMING_ANSWER_FAILED", retryable = true)
        }

    private suspend fun safeAddRemoteIce(callId: CallId, candidate: CallSignalBody.IceCandidate): WebRtcRemoteIceResult = try {
        webRtcController.addRemoteIceCandidate(callId, candidate)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        WebRtcRemoteIceResult.Failed("WEBRTC_REMOTE_ICE_FAILED", true)
    }

    private suspend fun safePrepareMediaE2ee(
        callId: CallId,
        peerAccountId: String,
        exactPeerDevices: List<RecipientDeviceKeyBundle>,
        trustLevel: CallPeerTrustLevel
    ): MediaE2eePrepareResult = try {
        mediaE2eeController.prepare(callId, peerAccountId, exactPeerDevices, trustLevel)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        // A media preparation exception is not retryable, and both callers end the call on it.
        MediaE2eePrepareResult.Failed("MEDIA_E2EE_PREPARE_FAILED", false)
    }

    private suspend fun safeActivateMediaE2ee(callId: CallId): MediaE2eeActivationResult = try {
        mediaE2eeController.activateAfterTransportConnected(callId)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        MediaE2eeActivationResult.Failed("MEDIA_E2EE_ACTIVATION_FAILED")
    }

    // A prepared call is current while its lifecycle token is still held and the call is active.
    private fun isPreparedCallCurrent(callId: CallId, token: Any): Boolean = lifecycleToken === token &&
        state.callId == callId &&
        state.phase != CallPhase.IDLE &&
        state.phase != CallPhase.TERMINATED
    // Runs as the onCancelled hook of deferred operations, ending the call only if that
    // operation's lifecycle is still current.
    private suspend fun cancelPreparedCall(callId: CallId, token: Any) = mutex.withLock {
        if (isPreparedCallCurrent(callId, token)) {
            withContext(NonCancellable) {
                terminateAndCleanup(callId, CallEvent.TransportFailed(callId))
                Unit
            }
        }
    }

    // Reserves an outbound sequence number for an incoming call and builds a prepared operation
    // whose two halves re-check the call under the lock before sending or rolling back.
    private suspend fun prepareIncomingDispatchLocked(
        callId: CallId,
        recipient: RecipientDeviceKeyBundle,
        body: CallSignalBody,
        expectedPhase: CallPhase,
    ): PreparedCallOperation<IncomingCallLocalControlResult> {
        // A missing counter or an exhausted reservation both end the call.
        val sequence = try {
            incomingOutboundSequence?.reserve()
        } catch (_: Exception) {
            null
        }
        if (sequence == null) {
            terminateAndCleanup(callId, CallEvent.TransportFailed(callId))
            return PreparedCallOperation(
                IncomingCallLocalControlResult.Failed("CALL_SIGNAL_SEQUENCE_UNAVAILABLE", false, state),
            )
        }
        val token = lifecycleToken
        val dispatcher = newOutboundDispatcher()
        // Until the send runs, the local result already reports success.
        return PreparedCallOperation(
            localResult = IncomingCallLocalControlResult.Applied(state),
            operation = {
                val current = mutex.withLock {
                    // The first check keeps a stale or moved-on call from being signaled; the send
                    // then runs outside the lock.
                    isPreparedCallCurrent(callId, token) && state.phase == expectedPhase
                }
                if (!current) {
                    IncomingCallLocalControlResult.Rejected("CALL_OPERATION_STALE", currentState())
                } else {
                    val dispatch = dispatcher.send(callId, recipient, sequence, body)
                    mutex.withLock {
                        if (!isPreparedCallCurrent(callId, token)) {
                            return@withLock IncomingCallLocalControlResult.Rejected("CALL_OPERATION_STALE", state)
                        }
                        // The ringing pending flag is cleared whatever the outcome, so a later
                        // notifyIncomingRinging is not blocked forever.
                        if (body == CallSignalBody.Ringing) {
                            incomingRingingPending = false
                        }
                        // If the phase moved on while sending, for example the ringing call was
                        // accepted, the result is Applied and nothing is recorded.
                        if (state.phase != expectedPhase) {
                            return@withLock IncomingCallLocalControlResult.Applied(state)
                        }
                        when (dispatch) {
                            OutboundCallSignalDispatchResult.Sent -> {
                                if (body == CallSignalBody.Ringing) incomingRingingSent = true
                                IncomingCallLocalControlResult.Applied(state)
                            }
                            is OutboundCallSignalDispatchResult.Failed -> withContext(NonCancellable) {
                                terminateAndCleanup(callId, CallEvent.TransportFailed(callId))
                            }.let {
                                IncomingCallLocalControlResult.Failed(dispatch.code, false, state)
                            }
                        }
                    }
                }
            },
            onCancelled = {
                mutex.withLock {
                    // A cancelled dispatch ends the call only if its lifecycle is current and the
                    // phase is still the one it expected.
                    if (isPreparedCallCurrent(callId, token)) {
                        if (body == CallSignalBody.Ringing) incomingRingingPending = false
                        if (state.phase == expectedPhase) {
                            terminateAndCleanup(callId, CallEvent.TransportFailed(callId))
                        }
                    }
                }
            },
        )
    }

    // Each operation gets its own dispatcher, built from the same protector, sender, clock and
    // signal id factory.
    private fun newOutboundDispatcher(): OutboundCallSignalDispatcher =
        OutboundCallSignalDispatcher(
            localAddress,
            signalingProtector,
            signalSender,
            nowEpochMillis,
            signalIdFactory,
        )

    // Ends the outgoing setup and returns a Failed that carries the post-termination state.
    private suspend fun failActiveSetup(
        callId: CallId,
        code: String,
        retryable: Boolean,
    ): OutgoingCallStartResult.Failed {
        terminateAndCleanup(callId, CallEvent.TransportFailed(callId))
        return OutgoingCallStartResult.Failed(
            code = code,
            retryable = retryable,
            state = state,
        )
    }

    // Cleanup runs even when the state machine refuses the event, so resources are released
    // whatever the state.
    private suspend fun terminateAndCleanup(
        callId: CallId,
        event: CallEvent,
    ) {
        val terminal = applyRequired(RavenCallStateMachine.transition(state, event))
        if (terminal != null) {
            state = terminal
        }
        cleanupCallResources(callId)
    }

    // Teardown errors after a cancellation are swallowed so the caller still receives the original
    // cancellation.
    private suspend fun failClosedAfterCancellation(
        callId: CallId,
        event: CallEvent,
    ) {
        try {
            withContext(NonCancellable) {
                terminateAndCleanup(callId, event)
            }
        } catch (cause: Exception) {
            // Failures while tearing down are ignored.
        }
    }

    // A terminal event during an offer preparation is resolved against the reserved snapshot,
    // because state is still IDLE. A refusal then returns without cleanup. Cleanup runs only on
    // the change into TERMINATED, so a repeated terminal event does not clean up twice.
    private suspend fun applyTerminalEvent(
        callId: CallId,
        event: CallEvent,
    ): CallCoordinatorEventResult {
        val activePreparation =
            preparation
                ?.takeIf { it.kind == PreparationKind.OFFER }
                ?.takeIf { it.snapshot.callId == callId && state.phase == CallPhase.IDLE }
        val baseline = activePreparation?.snapshot ?: state
        val result = RavenCallStateMachine.transition(baseline, event)
        if (activePreparation != null && result is CallTransitionResult.Rejected) {
            return rejectEvent(result.reason.name)
        }
        val wasNotTerminated = state.phase != CallPhase.TERMINATED
        val applied = applyTransition(result)
        if (wasNotTerminated && state.phase == CallPhase.TERMINATED) {
            cleanupCallResources(callId)
        }
        // A durable commit that failed is reported as CALL_TERMINAL_COMMIT_FAILED, even though the
        // state is already terminal.
        if (state.callId == callId && pendingTerminalCommit != null) {
            return rejectEvent("CALL_TERMINAL_COMMIT_FAILED")
        }
        return applied
    }

    /** Limpia los recursos locales al terminar una llamada y confirma su cierre terminal. */
    private suspend fun cleanupCallResources(callId: CallId) {
        // The whole teardown runs NonCancellable so a cancelled caller cannot leave half-cleared
        // fields.
        withContext(NonCancellable) {
            val peer = incomingPeerDevice
            // Only an incoming call that is already TERMINATED produces a sender, so outgoing
            // calls write no disposition.
            val terminalSender = peer?.address?.takeIf {
                state.callId == callId &&
                    state.phase == CallPhase.TERMINATED
            }
            val terminalAttempt = terminalSender?.let {
                terminalDispositions.beginTerminalCommit(it, callId)
            }
            // The end reason is captured before a commit failure overwrites it, so a later retry
            // can restore it.
            val terminalReason = state.endReason
            // Closing here releases any TURN lease a preparation loaded but never adopted.
            preparation?.inputs?.close()
            preparation = null
            // Renueva el token del ciclo de llamada.
            lifecycleToken = Any()
            (signalingProtector as? CallWireDispatchOrder)?.retire(callId)
            // The pending record takes the renewed token, so terminalControlBinding and retries
            // match it only in this new lifecycle.
            if (terminalSender != null && terminalAttempt != null) {
                // Queda pendiente hasta que el commit de más abajo se confirme.
                pendingTerminalCommit = PendingTerminalCommit(
                    terminalSender, callId, terminalAttempt, lifecycleToken, terminalReason
                )
            }
            incomingRingingPending = false
            // Close failures are swallowed except cancellation, so one failing controller does not
            // stop the rest of the teardown.
            try { mediaE2eeController.close(callId) } catch (ex: Exception) { if (ex is CancellationException) throw ex }
            try { webRtcController.close(callId) } catch (ex: Exception) { if (ex is CancellationException) throw ex }
            activeTurnLease?.close()
            activeTurnLease = null
            incomingPeerBinding = null
            incomingPeerDevice = null
            incomingAdmittedTrustLevel = null
            incomingOutboundSequence = null
            incomingRingingSent = false
            incomingIceAffinity = null
            outgoingPeerBinding = null
            outgoingPeerDevices = emptyList()
            outgoingAdmittedTrustLevel = null
            outgoingOutboundSequence = null
            outgoingIceAffinity = null
            pendingRemoteIce.clear()
            if (terminalSender == null) {
                return@withContext
            }
            // On success the pending record is cleared. On failure it stays, and the end reason
            // becomes LOCAL_STORAGE_FAILED until retryTerminalCommitLocked restores it.
            try {
                terminalDispositions.commitTerminal(checkNotNull(terminalAttempt))
                pendingTerminalCommit = null
            } catch (_: Exception) {
                state = state.copy(endReason = CallEndReason.LOCAL_STORAGE_FAILED)
            }
        }
    }

    private fun missingIncomingContext(): IncomingCallLocalControlResult.Failed =
        IncomingCallLocalControlResult.Failed("CALL_INCOMING_CONTEXT_MISSING", false, state)

    // NoOp also stores its state and counts as Applied, so a repeated event is not an error.
    private fun applyTransition(result: CallTransitionResult): CallCoordinatorEventResult = when (result) {
        is CallTransitionResult.Applied -> {
            state = result.state
            CallCoordinatorEventResult.Applied(state)
        }

        is CallTransitionResult.NoOp -> {
            state = result.state
            CallCoordinatorEventResult.Applied(state)
        }

        is CallTransitionResult.Rejected ->
            CallCoordinatorEventResult.Rejected(result.reason.name, state)
    }

    // Como [applyTransition] pero sin aplicar el estado: devuelve el estado resultante,
    // o `null` si la transición se rechaza.
    private fun applyRequired(result: CallTransitionResult): CallState? = when (result) {
        is CallTransitionResult.Applied -> result.state
        is CallTransitionResult.NoOp -> result.state
        is CallTransitionResult.Rejected -> null
    }

    private fun rejectEvent(code: String): CallCoordinatorEventResult.Rejected =
        CallCoordinatorEventResult.Rejected(code, state)

    // Los fallos del reloj o del generador de id degradan a `null`.
    private fun validNowOrNull(): Long? = try {
        // A timestamp of zero or less, or one that throws, yields null, which callers report as
        // INVALID_CALL_CLOCK.
        nowEpochMillis().takeIf { it > 0L }
    } catch (_: Exception) {
        null
    }

    private fun safeCallId(): CallId? = try {
        callIdFactory()
    } catch (_: Exception) {
        null
    }

    // The sender, call and attempt of a durable commit that failed, with the token of the
    // lifecycle it belongs to and the end reason to restore once it succeeds.
    private class PendingTerminalCommit(
        val sender: MessagingDeviceAddress,
        val callId: CallId,
        val attempt: CallTerminalCommitAttempt,
        val token: Any,
        val intendedReason: CallEndReason?,
    )

    // OUTGOING and OFFER reservations own their call; ACCEPT and ANSWER act on a call that already
    // exists.
    internal enum class PreparationKind { OUTGOING, OFFER, ACCEPT, ANSWER }

    // The terminal state is already committed, so a failed send only changes the reported result,
    // never the state.
    private suspend fun sendRejectSignal(
        dispatcher: OutboundCallSignalDispatcher,
        callId: CallId,
        recipient: RecipientDeviceKeyBundle,
        sequence: Long,
        reason: CallRejectReason,
        local: IncomingCallLocalControlResult,
        terminalState: CallState,
    ): IncomingCallLocalControlResult = when (
        val result = dispatcher.send(
            callId,
            recipient,
            sequence,
            CallSignalBody.Reject(reason),
        )
    ) {
        OutboundCallSignalDispatchResult.Sent -> local
        is OutboundCallSignalDispatchResult.Failed ->
            IncomingCallLocalControlResult.Failed(result.code, false, terminalState)
    }

    // Send failures are ignored; the result depends only on whether the call is still current once
    // the loop ends.
    private suspend fun sendAnsweredElsewhereHangups(
        cancellations: List<Pair<RecipientDeviceKeyBundle, Long>>,
        dispatcher: OutboundCallSignalDispatcher,
        callId: CallId,
        token: Any,
    ): CallCoordinatorEventResult {
        // Stop sending hangups as soon as the prepared call is no longer current.
        for ((recipient, sequence) in cancellations) {
            // Each hangup waits for the lock to check that the call is current, then sends outside
            // it.
            if (mutex.withLock { !isPreparedCallCurrent(callId, token) }) break
            dispatcher.send(
                callId,
                recipient,
                sequence,
                CallSignalBody.Hangup(CallHangupReason.NORMAL),
            )
        }
        return mutex.withLock {
            if (isPreparedCallCurrent(callId, token)) {
                CallCoordinatorEventResult.Applied(state)
            } else {
                CallCoordinatorEventResult.Rejected("CALL_OPERATION_STALE", state)
            }
        }
    }

    /** Ordered local ICE candidate dispatch for one prepared operation; stops when stale or on the first failure. */
    private class LocalIceCandidateSender(
        private val dispatches: List<Pair<RecipientDeviceKeyBundle, Long>>,
        private val coordinator: RuntimeCallCoordinator,
        private val dispatcher: OutboundCallSignalDispatcher,
        private val callId: CallId,
        private val candidate: CallSignalBody.IceCandidate,
        private val local: CallIceRuntimeResult,
        private val token: Any,
    ) {
        /**
         * Sends to each recipient in the reserved order, checking before each send that the call
         * is current. The first failed dispatch ends the call if it is still current and returns a
         * non-retryable failure.
         */
        suspend fun send(): CallIceRuntimeResult {
            dispatches.forEach { (recipient, sequence) ->
                val current = coordinator.mutex.withLock { coordinator.isPreparedCallCurrent(callId, token) }
                if (!current) return CallIceRuntimeResult.Rejected("CALL_OPERATION_STALE")
                val sent = dispatcher.send(callId, recipient, sequence, candidate)
                if (sent is OutboundCallSignalDispatchResult.Failed) {
                    coordinator.mutex.withLock {
                        if (coordinator.isPreparedCallCurrent(callId, token)) {
                            coordinator.terminateAndCleanup(
                                callId = callId,
                                event = CallEvent.TransportFailed(callId),
                            )
                        }
                    }
                    return CallIceRuntimeResult.Failed(sent.code, false)
                }
            }
            return local
        }
    }

    // Holds a coordinator and a call id so the call can later be ended with TransportFailed
    // through terminateAndCleanup.
    private class TransportFailureCleanup(
        private val coordinator: RuntimeCallCoordinator,
        private val callId: CallId,
    ) {
        /**
         * Ends the call as TransportFailed.
         */
        suspend fun cleanUp() {
            coordinator.terminateAndCleanup(
                callId = callId,
                event = CallEvent.TransportFailed(callId),
            )
        }
    }

    // The snapshot is the reserved call state. The call token ties the ticket to one lifecycle,
    // sender is the device that sent the offer or answer, and retiredTerminal is the terminated
    // state a failed offer restores.
    internal class PreparationTicket(
        val kind: PreparationKind,
        val snapshot: CallState,
        val callToken: Any,
        val sender: MessagingDeviceAddress? = null,
        val retiredTerminal: CallState? = null,
    ) {
        /**
         * Loaded inputs attached here are closed by cleanupCallResources if the call ends before
         * the commit.
         */
        var inputs: PreparationInputs? = null
    }

    /**
     * Entradas reunidas durante la preparación. Es dueña de la credencial TURN adquirida:
     * [close] la libera salvo que ya haya sido adoptada con [adoptLease].
     */
    internal class PreparationInputs(
        val directory: RecipientDeviceBundleLookupResult,
        val turn: TurnCredentialAcquireResult?,
        val preliminaryTrust: CallSetupTrustResult?,
    ) {
        /**
         * Once set, close no longer releases the lease, because the coordinator now owns it
         * through activeTurnLease.
         */
        private var adopted = false

        /**
         * adoptLease and close share one monitor, so adoption and release cannot interleave on the
         * same lease.
         */
        @Synchronized
        fun adoptLease(): TurnCredentialLease? {
            val lease = (turn as? TurnCredentialAcquireResult.Ready)?.lease ?: return null
            adopted = true
            return lease
        }

        @Synchronized
        fun close() {
            // Each call closes an un-adopted Ready lease; a failed or missing TURN result has
            // nothing to release.
            if (!adopted) (turn as? TurnCredentialAcquireResult.Ready)?.lease?.close()
        }
    }
}
