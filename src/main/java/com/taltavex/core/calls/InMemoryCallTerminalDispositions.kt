/*
 * Tracks which calls have ended for each sender at this local address, writing to a disposition
 * ledger stamped with the current time and answering lookups from the scopes the ledger reports
 * active at that time. The two-phase path begins a pending commit for a scope, checks that the
 * attempt is still current, records it, then marks it committed, while terminalCommitPending
 * reports scopes begun but not yet committed.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.InMemoryProtocolStateBackend
import com.taltavex.core.protocol.MessagingDeviceAddress

/** In-memory adapter over the transactional disposition ledger. */
class InMemoryCallTerminalDispositions(
    override val localAddress: MessagingDeviceAddress,
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
    maxEntries: Int = 8_192,
) : CallTerminalDispositionStore {
    private val ledger = CallTerminalDispositionLedger(InMemoryProtocolStateBackend(), maxEntries)
    private val pending = PendingCallTerminalCommit()

    override suspend fun recordTerminal(sender: MessagingDeviceAddress, callId: CallId) {
        ledger.record(CallTerminalScope(localAddress, sender, callId), nowEpochMillis())
    }

    override suspend fun isTerminal(sender: MessagingDeviceAddress, callId: CallId): Boolean =
        CallTerminalScope(localAddress, sender, callId) in ledger.activeScopes(nowEpochMillis())

    override fun beginTerminalCommit(sender: MessagingDeviceAddress, callId: CallId): CallTerminalCommitAttempt =
        pending.begin(CallTerminalScope(localAddress, sender, callId))

    override suspend fun commitTerminal(attempt: CallTerminalCommitAttempt) {
        pending.requireCurrent(attempt)
        // Uses the scope captured when the attempt began, and requireCurrent runs first, so the
        // ledger is written only after that check returns.
        ledger.record(attempt.scope, nowEpochMillis())
        pending.committed(attempt)
    }

    override fun terminalCommitPending(sender: MessagingDeviceAddress, callId: CallId): Boolean =
        pending.contains(CallTerminalScope(localAddress, sender, callId))
}
