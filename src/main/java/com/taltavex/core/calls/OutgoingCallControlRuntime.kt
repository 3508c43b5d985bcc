package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

/**
 * Control events for a call this device placed.
 */
interface OutgoingCallControlRuntime {
    suspend fun currentState(): CallState

    suspend fun onRemoteRinging(callId: String): CallCoordinatorEventResult

    /**
     * Each sender-aware overload defaults to its sender-less form and ignores the sender; override
     * it where the sending device matters.
     */
    suspend fun onRemoteRinging(sender: MessagingDeviceAddress, callId: String): CallCoordinatorEventResult {
        return onRemoteRinging(callId)
    }

    suspend fun onRemoteAnswer(callId: String, sessionDescription: String): CallCoordinatorEventResult

    suspend fun onRemoteAnswer(
        sender: MessagingDeviceAddress,
        callId: String,
        sessionDescription: String,
    ): CallCoordinatorEventResult {
        return onRemoteAnswer(callId, sessionDescription)
    }

    suspend fun onRemoteReject(callId: String): CallCoordinatorEventResult

    suspend fun onRemoteReject(sender: MessagingDeviceAddress, callId: String): CallCoordinatorEventResult {
        return onRemoteReject(callId)
    }

    suspend fun onRemoteHangup(callId: String): CallCoordinatorEventResult

    suspend fun onRemoteHangup(sender: MessagingDeviceAddress, callId: String): CallCoordinatorEventResult {
        return onRemoteHangup(callId)
    }

    /**
     * By default these report no pending terminal commit, no retry result and no control binding
     * unless overridden.
     */
    suspend fun terminalCommitPending(sender: MessagingDeviceAddress, callId: String): Boolean {
        return false
    }

    suspend fun retryPendingTerminalDisposition(
        sender: MessagingDeviceAddress,
        callId: String,
    ): CallCoordinatorEventResult? {
        return null
    }

    suspend fun terminalControlBinding(): CallTerminalControlBinding? {
        return null
    }
}
