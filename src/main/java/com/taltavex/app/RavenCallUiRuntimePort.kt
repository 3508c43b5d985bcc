/*
 * Adapts RavenRuntime to the CallUiRuntimePort interface by forwarding each property and suspend
 * call straight to the runtime, returning its nullable results unchanged. Call controls pass on
 * the call id and expected generation that the caller supplies.
 */
package com.taltavex.app

import com.taltavex.core.calls.CallControlSnapshot
import com.taltavex.core.calls.CallCoordinatorEventResult
import com.taltavex.core.calls.CallId
import com.taltavex.core.calls.CallMediaMode
import com.taltavex.core.calls.CallRejectReason
import com.taltavex.core.calls.IncomingCallLocalControlResult
import com.taltavex.core.calls.OutgoingCallStartResult

class RavenCallUiRuntimePort(
    private val runtime: RavenRuntime
) : CallUiRuntimePort {

    /**
     * Returns the wrapped runtime object itself, so two ports built over the same runtime report
     * the same identity.
     */
    override val identity: Any
        get() = runtime

    override val callsAvailable: Boolean
        get() = runtime.callsAvailable

    override suspend fun currentSnapshot(): CallControlSnapshot? = runtime.actualCallControlSnapshot()

    override suspend fun start(peer: String, mode: CallMediaMode): OutgoingCallStartResult? =
        runtime.startOutgoingCall(peer, mode)

    override suspend fun accept(
        callId: CallId,
        expectedGeneration: Long
    ): IncomingCallLocalControlResult? = runtime.acceptIncomingCallIfCurrent(callId, expectedGeneration)

    /**
     * Every rejection sent through this port uses the DECLINED reason, and the caller cannot
     * choose another.
     */
    override suspend fun reject(
        callId: CallId,
        expectedGeneration: Long
    ): IncomingCallLocalControlResult? = runtime.rejectIncomingCallIfCurrent(
        callId,
        expectedGeneration,
        CallRejectReason.DECLINED
    )

    override suspend fun hangup(
        callId: CallId,
        expectedGeneration: Long
    ): CallCoordinatorEventResult? = runtime.hangupCallIfCurrent(callId, expectedGeneration)

    /**
     * The caller supplies both the call id it expects and the generation when asking the runtime
     * to reset a terminated call.
     */
    override suspend fun reset(
        expectedCallId: CallId,
        expectedGeneration: Long
    ): CallCoordinatorEventResult? = runtime.resetTerminatedCallIfCurrent(expectedCallId, expectedGeneration)
}
