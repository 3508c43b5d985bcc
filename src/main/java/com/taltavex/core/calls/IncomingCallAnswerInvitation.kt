/*
 * Captures an invitation record and clock reading, then delegates answering to the coordinator's
 * inbox when invoked.
 */
package com.taltavex.core.calls

class IncomingCallAnswerInvitation internal constructor(
    private val coordinator: IncomingCallSignalCoordinator,
    private val expected: CallInvitationRecord,
    private val reading: CallInvitationClockReading,
) {
    suspend operator fun invoke(): Boolean =
        coordinator.inbox.answerInvitation(expected, reading)
}
