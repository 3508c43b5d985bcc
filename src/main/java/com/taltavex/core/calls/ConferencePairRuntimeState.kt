/*
 * Holds one conference pair's call state: peer, media mode, phase, whether the original call was
 * adopted, and termination and failure details, with a toString that hides identifiers.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

data class ConferencePairRuntimeState(
    val callId: CallId,
    val peer: MessagingDeviceAddress,
    val mediaMode: CallMediaMode,
    val phase: CallPhase,
    val adoptedOriginal: Boolean,
    val terminating: Boolean = false,
    val failureCode: String? = null,
) {
    override fun toString(): String = "ConferencePairRuntimeState([REDACTED], phase=$phase, terminating=$terminating)"
}
