/*
 * Records a captured terminal scope in the inbox at the current valid time, throwing when the
 * coordinator has none.
 */
package com.taltavex.core.calls

class IncomingCallRecordTerminal internal constructor(
    private val coordinator: IncomingCallSignalCoordinator,
    private val scope: CallTerminalScope,
) {
    suspend operator fun invoke() {
        val now = coordinator.validNowOrNull() ?: error("CALL_TERMINAL_CLOCK_INVALID")
        coordinator.inbox.recordTerminal(scope, now)
    }
}
