/*
 * Describes the call runtime the owner drives: an identity compared by reference, an availability
 * flag, and suspending operations whose results may be null. Each control takes a call id and an
 * expected generation, so the runtime can check its target. After each control, the owner reads
 * currentSnapshot to publish the settled state.
 */
package com.taltavex.app

import com.taltavex.core.calls.CallControlSnapshot
import com.taltavex.core.calls.CallCoordinatorEventResult
import com.taltavex.core.calls.CallId
import com.taltavex.core.calls.CallMediaMode
import com.taltavex.core.calls.IncomingCallLocalControlResult
import com.taltavex.core.calls.OutgoingCallStartResult

internal interface CallUiRuntimePort {
    val identity: Any
    val callsAvailable: Boolean
    suspend fun start(
        peer: String,
        mode: CallMediaMode
    ): OutgoingCallStartResult?
    suspend fun currentSnapshot(): CallControlSnapshot?
    suspend fun accept(
        callId: CallId,
        expectedGeneration: Long
    ): IncomingCallLocalControlResult?
    suspend fun reject(
        callId: CallId,
        expectedGeneration: Long
    ): IncomingCallLocalControlResult?
    suspend fun hangup(
        callId: CallId,
        expectedGeneration: Long
    ): CallCoordinatorEventResult?
    suspend fun reset(
        expectedCallId: CallId,
        expectedGeneration: Long
    ): CallCoordinatorEventResult?
}
