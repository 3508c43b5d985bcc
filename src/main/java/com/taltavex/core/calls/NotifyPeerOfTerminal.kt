/*
 * Suspends until the given prepared hangup has run its own notifyPeer call.
 */
package com.taltavex.core.calls

internal suspend fun notifyPeerOfTerminal(terminal: PreparedCallHangup) {
    terminal.notifyPeer()
}
