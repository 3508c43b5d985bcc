/*
 * Contract for terminal-call tracking seen from the local device, keyed by sender and call id. A
 * commit can be started, checked as pending and completed, and calls can also be checked or
 * recorded directly.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

interface CallTerminalDispositionStore {
    val localAddress: MessagingDeviceAddress

    fun beginTerminalCommit(sender: MessagingDeviceAddress, callId: CallId): CallTerminalCommitAttempt?

    fun terminalCommitPending(sender: MessagingDeviceAddress, callId: CallId): Boolean

    suspend fun commitTerminal(attempt: CallTerminalCommitAttempt)

    suspend fun isTerminal(sender: MessagingDeviceAddress, callId: CallId): Boolean

    suspend fun recordTerminal(sender: MessagingDeviceAddress, callId: CallId)
}
