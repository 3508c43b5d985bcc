/*
 * Holds a durable signal, clock reading and duration, and on invocation has the coordinator's
 * inbox build the resulting invitation record.
 */
package com.taltavex.core.calls

class IncomingCallPrepareInvitation internal constructor(
    private val coordinator: IncomingCallSignalCoordinator,
    private val signal: DurableIncomingCallSignal,
    private val reading: CallInvitationClockReading,
    private val duration: Long,
) {
    suspend operator fun invoke(): CallInvitationRecord =
        coordinator.inbox.prepareInvitation(signal, reading, duration)
}
