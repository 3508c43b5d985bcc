/*
 * Possible outcomes of taking in an incoming call signal: Accepted with the durable signal, a
 * retryable failure with a code, or a terminal drop keeping envelope ID and sender. Accepted and
 * TerminalDrop both carry an alreadyDurable flag.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

sealed interface CallSignalIngressDisposition {
    data class Accepted(
        val signal: DurableIncomingCallSignal,
        val alreadyDurable: Boolean
    ) : CallSignalIngressDisposition

    data class RetryableFailure(
        val code: String
    ) : CallSignalIngressDisposition

    data class TerminalDrop(
        val serverEnvelopeId: String,
        val sender: MessagingDeviceAddress,
        val code: String,
        val alreadyDurable: Boolean
    ) : CallSignalIngressDisposition
}
