/*
 * Captures an invitation record and clock reading, then asks the coordinator's inbox whether that
 * invitation is still pending.
 */
package com.taltavex.core.calls

class IncomingCallInvitationPending internal constructor(
    private val coordinator: IncomingCallSignalCoordinator,
    private val expected: CallInvitationRecord,
    private val reading: CallInvitationClockReading,
) {
    suspend operator fun invoke(): Boolean =
        coordinator.inbox.invitationPending(expected, reading)
}
