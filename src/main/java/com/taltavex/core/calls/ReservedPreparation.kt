package com.taltavex.core.calls

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun RuntimeCallCoordinator.reservedPreparation(
    ticket: RuntimeCallCoordinator.PreparationTicket,
    loaded: RuntimeCallCoordinator.PreparationInputs,
    stale: (CallUiState) -> Any,
    commit: suspend (
        RuntimeCallCoordinator.PreparationInputs,
        (PreparedCallOperation<*>) -> Unit,
    ) -> Any,
): PreparedCallOperation<*> {
    mutex.withLock {
        // A stale ticket still owns the loaded inputs, so they are closed here before the stale
        // result is returned.
        if (!isPreparationCurrent(ticket)) {
            loaded.close()
            return PreparedCallOperation(stale(state))
        }
        var response: PreparedCallOperation<*>? = null
        val operation = try {
            // A response passed to the callback takes precedence over the value commit returns.
            var local = commit(loaded) { response = it }
            // An outgoing start that did not start ends the call: a permanent rejection as a
            // security change, anything else as a transport failure.
            if (
                ticket.kind == RuntimeCallCoordinator.PreparationKind.OUTGOING &&
                local !is OutgoingCallStartResult.Started &&
                isPreparationCurrent(ticket)
            ) {
                val callId = checkNotNull(ticket.snapshot.callId)
                val event = if (
                    local is OutgoingCallStartResult.Rejected &&
                    local.permanent
                ) {
                    CallEvent.SecurityChanged(callId = callId, reason = null)
                } else {
                    CallEvent.TransportFailed(callId = callId, reason = null)
                }
                applyTerminalEvent(callId, event)
                if (local is OutgoingCallStartResult.Failed) {
                    // Failed carries the state after the terminal event, not the state from
                    // before.
                    local = local.copy(state = state)
                }
            }
            // An offer that fails while idle puts back the retired terminal state it displaced.
            if (
                ticket.kind == RuntimeCallCoordinator.PreparationKind.OFFER &&
                ticket.retiredTerminal != null &&
                state.phase == CallPhase.IDLE
            ) {
                val retired = ticket.retiredTerminal
                when (local) {
                    is IncomingCallOfferResult.Rejected -> {
                        setState(retired)
                        local = local.copy(state = state)
                    }

                    is IncomingCallOfferResult.Failed -> {
                        setState(retired)
                        local = local.copy(state = state)
                    }

                    else -> Unit
                }
            }
            response ?: PreparedCallOperation(local)
        } catch (error: Throwable) {
            // Release the reservation and inputs even if cancelling fails.
            try {
                if (isPreparationCurrent(ticket)) {
                    // NonCancellable lets the cancel run even when the error is a cancellation.
                    withContext(NonCancellable) {
                        cancelPreparation(ticket)
                    }
                }
                throw error
            } finally {
                if (preparation === ticket) {
                    preparation = null
                }
                loaded.close()
            }
        }
        // Clear only our own reservation; another ticket may have replaced it.
        if (preparation === ticket) {
            preparation = null
        }
        loaded.close()
        return operation
    }
}
