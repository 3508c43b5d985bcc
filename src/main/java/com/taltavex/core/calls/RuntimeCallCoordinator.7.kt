package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RuntimeCallCoordinator : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {
    private var pendingTerminalCommit: PendingTerminalCommit? = null
    internal var preparation: PreparationTicket? = null
    private var preparationClosed = false
    private val localAddress: MessagingDeviceAddress
    private val terminalDispositions: CallTerminalDispositionStore
    private val selectedRemoteDevice: MessagingDeviceAddress?
    internal val mutex: Mutex = Mutex()
    internal var state: CallState
    private var lifecycleToken: Any = Any()

    internal enum class PreparationKind {
        OUTGOING,
        OFFER,
        ACCEPT,
        ANSWER,
    }

    /**
     * Checks an incoming offer against the current call state, reserves the call
     * and hands the preparation to the shared preparation routine.
     */
    internal suspend fun beginRemoteOffer(
        sender: MessagingDeviceAddress,
        callId: String,
        mediaMode: CallMediaMode,
        sessionDescription: String,
    ): CallPreparation<IncomingCallOfferResult> = mutex.withLock {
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
        // A terminal commit still pending blocks new offers until it resolves.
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
        // Offers are only taken while the call is IDLE or TERMINATED.
        if (state.phase != CallPhase.IDLE && state.phase != CallPhase.TERMINATED) {
            return@withLock CallPreparation.immediate(
                PreparedCallOperation(IncomingCallOfferResult.Rejected("CALL_ALREADY_IN_PROGRESS", true, state)),
            )
        }
        // Once a remote device is selected, offers from any other device of any account are
        // refused.
        if (selectedRemoteDevice != null && sender != selectedRemoteDevice) {
            return@withLock CallPreparation.immediate(
                PreparedCallOperation(
                    IncomingCallOfferResult.Rejected("CALL_SELECTED_DEVICE_SCOPE_MISMATCH", true, state),
                ),
            )
        }
        // An offer from the local account, or one with a blank session description, is invalid.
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
        if (retiredTerminal != null) {
            val closed = try {
                terminalDispositions.isTerminal(sender, callId)
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so a cancelled coroutine stops here instead of being
                // reported as a failed terminal read.
                throw cancelled
            } catch (e: Exception) {
                // A failed read returns Failed and leaves the terminal state untouched.
                return@withLock CallPreparation.immediate(
                    PreparedCallOperation(IncomingCallOfferResult.Failed("CALL_TERMINAL_READ_FAILED", true, state)),
                )
            }
            if (closed) {
                return@withLock CallPreparation.immediate(
                    PreparedCallOperation(IncomingCallOfferResult.Rejected("CALL_LOCAL_TERMINAL", true, state)),
                )
            }
            // The terminal state is reset first, and the retired state travels in the ticket.
            applyTransition(RavenCallStateMachine.transition(state, CallEvent.Reset))
        }

        // Each reservation gets a new token, carried in the ticket, so this preparation can be
        // told apart from any earlier one.
        lifecycleToken = Any()
        val reserved = CallState(CallPhase.INCOMING_RINGING, callId, sender.accountId, mediaMode)
        val ticket = PreparationTicket(PreparationKind.OFFER, reserved, lifecycleToken, sender, retiredTerminal)
        // Setting the ticket while still holding the mutex makes a concurrent offer hit the
        // in-progress check.
        preparation = ticket
        reservedPreparation(
            ticket,
            true,
            false,
            { IncomingCallOfferResult.Rejected("CALL_PREPARATION_STALE", true, it) },
        ) { inputs, _ ->
            prepareRemoteOfferLocked(sender, callId, mediaMode, sessionDescription, inputs)
        }
    }
}
