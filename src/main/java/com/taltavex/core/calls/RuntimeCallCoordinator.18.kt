package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceKeyBundle
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Composes the call state machine and call-signal dispatch. Every state transition is serialized
 * by one coordinator mutex.
 */
class RuntimeCallCoordinator(
    initialState: CallState = CallState(),
    private val contacts: RuntimeCallContactSource = OptionalRuntimeCallContactSource(),
    private val transport: RuntimeCallTransport? = null,
    private val sequenceCounters: CallSequenceCounterStore? = null,
    private val mediaRuntime: com.taltavex.core.network.CallMediaRuntime? = null,
    private val timeProvider: RuntimeTimeProvider = RuntimeTimeProvider()
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {

    /**
     * The kotlinx Mutex is not reentrant, so code already inside withLock must not lock it again.
     */
    private val mutex = Mutex()
    private var state = initialState
    private var preparation: PreparationTicket? = null

    suspend fun transportFailed(callId: CallId): CallCoordinatorEventResult =
        mutex.withLock { applyTerminalEvent(callId, CallEvent.TransportFailed(callId)) }

    suspend fun timedOut(callId: CallId): CallCoordinatorEventResult =
        mutex.withLock { applyTerminalEvent(callId, CallEvent.TimedOut(callId)) }

    /**
     * Prepare runs under the lock. The peer is notified only after the lock is released, so
     * sending never holds the coordinator mutex.
     */
    suspend fun hangup(callId: CallId): CallCoordinatorEventResult =
        prepareHangup(callId).notifyPeer()

    /**
     * Prepare phase for a local hangup. The terminal event is applied under the coordinator lock.
     * For the active call with known recipients, one signal sequence is reserved per recipient and
     * the returned handle carries a notifier that sends the hangup signal when the peer is notified.
     */
    internal suspend fun prepareHangup(callId: CallId): PreparedCallHangup {
        return mutex.withLock {
            if (state.callId == callId && state.phase != CallPhase.IDLE && state.phase != CallPhase.TERMINATED) {
                val recipients = activeIceAffinity()?.localRecipients().orEmpty()
                val counter = activeOutboundSequence()
                // Read before the terminal event is applied, so it reflects the call as it stood
                // when the hangup began. A call still in preparation with no recipients ends
                // without any peer signal.
                val preparationOnly = preparation != null && recipients.isEmpty()
                // The terminal transition of the active call is not interrupted by cancellation.
                val terminal = withContext(NonCancellable) {
                    applyTerminalEvent(callId, CallEvent.LocalHangup(callId))
                }
                if (terminal is CallCoordinatorEventResult.Rejected) {
                    return@withLock PreparedCallHangup(terminal)
                }
                // The terminal event has already been applied here. Without a counter or
                // recipients, only a preparation-only call counts as success.
                if (counter == null || recipients.isEmpty()) {
                    return@withLock if (preparationOnly) {
                        PreparedCallHangup(terminal)
                    } else {
                        PreparedCallHangup(rejectEvent("CALL_HANGUP_CONTEXT_MISSING"))
                    }
                }
                val dispatches = mutableListOf<Pair<RecipientDeviceKeyBundle, Long>>()
                var reservationCode: String? = null
                // Sequences are reserved in recipient order. On the first failure the loop stops,
                // so earlier recipients keep their reservations and later ones get no signal.
                for (recipient in recipients) {
                    val sequence = try {
                        counter.reserve()
                    } catch (_: Exception) {
                        reservationCode = reservationCode ?: "CALL_SIGNAL_SEQUENCE_EXHAUSTED"
                        break
                    }
                    dispatches += recipient to sequence
                }
                // Snapshot of the post-terminal state, handed to the notifier that runs outside
                // the lock.
                val terminalState = state
                val dispatcher = newOutboundDispatcher()
                return@withLock PreparedCallHangup(
                    terminalResult = terminal,
                    notifyPeer = CoroutinesPreparedCallHangupNotifier(
                        dispatches = dispatches,
                        dispatcher = dispatcher,
                        callId = callId,
                        reservationCode = reservationCode,
                        terminalResult = terminal,
                        terminalState = terminalState
                    )
                )
            }
            // For another call, or an idle or terminated one, the event is still applied, and no
            // signal is sent.
            val terminal = applyTerminalEvent(callId, CallEvent.LocalHangup(callId))
            PreparedCallHangup(terminal)
        }
    }

}
