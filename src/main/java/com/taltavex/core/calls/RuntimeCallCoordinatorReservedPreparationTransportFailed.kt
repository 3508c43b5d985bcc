package com.taltavex.core.calls

private suspend fun RuntimeCallCoordinator.reservedPreparationTransportFailed(
    ticket: RuntimeCallCoordinator.PreparationTicket,
): CallCoordinatorEventResult {
    // Throws IllegalStateException when the ticket's snapshot has no callId.
    return applyTerminalEvent(
        callId = checkNotNull(ticket.snapshot.callId),
        event = CallEvent.TransportFailed(callId = checkNotNull(ticket.snapshot.callId), phase = null),
    )
}
