package com.taltavex.core.calls

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// This file shows part 3 of 27 of the RuntimeCallCoordinator class. It holds the
// preparation state, the check that a preparation is still current, and the
// cancellation of a preparation. The rest of the class lives in other parts.
//
// Members used here and declared elsewhere:
//   suspend fun applyTerminalEvent(callId: CallId, event: CallEvent)
//   class PreparationInputs
//   class PreparationTicket
class RuntimeCallCoordinator : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {

    private val mutex = Mutex()
    private var state: CallState = CallState()
    private var lifecycleToken: Any? = null
    private var preparation: PreparationTicket? = null
    private var preparationClosed = false

    private enum class PreparationKind { OUTGOING, OFFER, ACCEPT, ANSWER }

    private fun isPreparationCurrent(ticket: PreparationTicket): Boolean {
        if (preparationClosed || preparation !== ticket || lifecycleToken !== ticket.callToken) return false
        // An offer needs only an idle phase; call id and peer are not compared.
        if (ticket.kind == PreparationKind.OFFER) return state.phase == CallPhase.IDLE
        if (state.callId != ticket.snapshot.callId || state.peerAccountId != ticket.snapshot.peerAccountId) return false
        return when (ticket.kind) {
            PreparationKind.OUTGOING -> state.phase == CallPhase.OUTGOING_DIALING
            PreparationKind.ACCEPT -> state.phase == CallPhase.INCOMING_RINGING
            PreparationKind.ANSWER -> state.phase == CallPhase.OUTGOING_DIALING || state.phase == CallPhase.OUTGOING_RINGING
            // Never reached; kept so the when stays exhaustive.
            PreparationKind.OFFER -> false
        }
    }

    /**
     * NonCancellable lets the cancellation finish under the lock even when the calling coroutine
     * is already cancelled.
     */
    private suspend fun cancelPreparation(ticket: PreparationTicket) = withContext(NonCancellable) {
        mutex.withLock {
            // A stale ticket does nothing, so an outdated preparation cannot end a newer call.
            if (!isPreparationCurrent(ticket)) return@withContext
            // ACCEPT and ANSWER only close inputs and drop the ticket; OUTGOING ends the call as a
            // transport failure.
            if (ticket.kind == PreparationKind.ACCEPT || ticket.kind == PreparationKind.ANSWER) {
                ticket.inputs?.close(); preparation = null
            } else applyTerminalEvent(checkNotNull(ticket.snapshot.callId), CallEvent.TransportFailed(checkNotNull(ticket.snapshot.callId), null))
        }
    }

}
