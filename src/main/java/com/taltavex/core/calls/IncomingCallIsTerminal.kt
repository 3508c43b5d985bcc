/*
 * Checks whether a captured terminal scope is terminal via the inbox, throwing when the
 * coordinator has no valid time.
 */
package com.taltavex.core.calls

class IncomingCallIsTerminal internal constructor(
    private val coordinator: IncomingCallSignalCoordinator,
    private val scope: CallTerminalScope,
) {
    suspend operator fun invoke(): Boolean {
        val now = coordinator.validNowOrNull() ?: error("CALL_TERMINAL_CLOCK_INVALID")
        return coordinator.inbox.isTerminal(scope, now)
    }
}
