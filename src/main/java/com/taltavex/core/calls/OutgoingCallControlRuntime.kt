/*
 * Defines what an outgoing call's controller does with remote call signals: ringing, answer,
 * reject and hangup each return a CallCoordinatorEventResult. Each overload that also takes a
 * sender drops the sender and delegates to the callId-only version by default. Implementers
 * therefore need only the abstract methods unless they must check who sent the signal.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

interface OutgoingCallControlRuntime {
    suspend fun currentState(): CallState

    suspend fun onRemoteRinging(callId: CallId): CallCoordinatorEventResult

    suspend fun onRemoteRinging(sender: MessagingDeviceAddress, callId: CallId): CallCoordinatorEventResult {
        return onRemoteRinging(callId)
    }

    suspend fun onRemoteAnswer(callId: CallId, sessionDescription: String): CallCoordinatorEventResult

    suspend fun onRemoteAnswer(
        sender: MessagingDeviceAddress,
        callId: CallId,
        sessionDescription: String,
    ): CallCoordinatorEventResult {
        return onRemoteAnswer(callId, sessionDescription)
    }

    suspend fun onRemoteReject(callId: CallId): CallCoordinatorEventResult

    suspend fun onRemoteReject(sender: MessagingDeviceAddress, callId: CallId): CallCoordinatorEventResult {
        return onRemoteReject(callId)
    }

    suspend fun onRemoteHangup(callId: CallId): CallCoordinatorEventResult

    suspend fun onRemoteHangup(sender: MessagingDeviceAddress, callId: CallId): CallCoordinatorEventResult {
        return onRemoteHangup(callId)
    }

    /**
     * By default there is no pending terminal commit, no retried disposition (null) and no
     * terminal control binding, so an implementation opts in to these by overriding them.
     */
    suspend fun terminalCommitPending(sender: MessagingDeviceAddress, callId: CallId): Boolean {
        return false
    }

    suspend fun retryPendingTerminalDisposition(
        sender: MessagingDeviceAddress,
        callId: CallId,
    ): CallCoordinatorEventResult? {
        return null
    }

    suspend fun terminalControlBinding(): CallTerminalControlBinding? {
        return null
    }
}
