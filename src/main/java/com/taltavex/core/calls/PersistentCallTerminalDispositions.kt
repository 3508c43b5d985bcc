/*
 * Adapts CallTerminalDispositionStore onto function values supplied at construction. Each sender
 * and call id is wrapped with localAddress into a CallTerminalScope, so every lookup and write is
 * scoped to this local device. commitTerminal forwards the attempt produced by beginTerminalCommit
 * unchanged.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

public class PersistentCallTerminalDispositions internal constructor(
    override val localAddress: MessagingDeviceAddress,
    internal val source: IncomingCallSignalCoordinator,
    private val record: suspend (CallTerminalScope) -> Unit,
    private val contains: suspend (CallTerminalScope) -> Boolean,
    private val begin: (CallTerminalScope) -> CallTerminalCommitAttempt,
    private val commit: suspend (CallTerminalCommitAttempt) -> Unit,
    private val pending: (CallTerminalScope) -> Boolean,
) : CallTerminalDispositionStore {
    override suspend fun recordTerminal(sender: MessagingDeviceAddress, callId: CallId) {
        record(CallTerminalScope(localAddress, sender, callId))
    }

    override suspend fun isTerminal(sender: MessagingDeviceAddress, callId: CallId): Boolean =
        contains(CallTerminalScope(localAddress, sender, callId))

    /**
     * This method and terminalCommitPending are not suspend functions, so the begin and pending
     * functions must answer without suspending.
     */
    override fun beginTerminalCommit(sender: MessagingDeviceAddress, callId: CallId): CallTerminalCommitAttempt =
        begin(CallTerminalScope(localAddress, sender, callId))

    override suspend fun commitTerminal(attempt: CallTerminalCommitAttempt) {
        commit(attempt)
    }

    override fun terminalCommitPending(sender: MessagingDeviceAddress, callId: CallId): Boolean =
        pending(CallTerminalScope(localAddress, sender, callId))
}
