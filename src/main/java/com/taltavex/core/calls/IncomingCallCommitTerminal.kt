/*
 * Commits a captured terminal attempt to the inbox at the coordinator's current valid time,
 * throwing when none exists.
 */
package com.taltavex.core.calls

class IncomingCallCommitTerminal internal constructor(
    private val coordinator: IncomingCallSignalCoordinator,
    private val attempt: CallTerminalCommitAttempt,
) {
    suspend operator fun invoke() {
        val now = coordinator.validNowOrNull() ?: error("CALL_TERMINAL_CLOCK_INVALID")
        coordinator.inbox.commitTerminal(attempt, now)
    }
}
