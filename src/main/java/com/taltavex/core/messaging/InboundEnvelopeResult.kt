/*
 * Outcome for a single inbound envelope, identified by server envelope id and message id. The
 * variants separate acknowledged envelopes, security rejections, envelopes still awaiting
 * acknowledgement, and failed local commits.
 */
package com.taltavex.core.messaging

import com.taltavex.core.network.CiphertextAckReceipt
import com.taltavex.core.protocol.MessagingDeviceAddress

sealed interface InboundEnvelopeResult {
    val serverEnvelopeId: String
    val messageId: String

    data class Acknowledged(
        override val serverEnvelopeId: String,
        override val messageId: String,
        val duplicateLocalCopy: Boolean,
        val receipt: CiphertextAckReceipt,
    ) : InboundEnvelopeResult

    data class SecurityRejected(
        override val serverEnvelopeId: String,
        override val messageId: String,
        val code: String,
        val sender: MessagingDeviceAddress? = null,
    ) : InboundEnvelopeResult

    /**
     * localCopyExists records whether the message is stored locally even though its
     * acknowledgement is still pending.
     */
    data class AcknowledgementPending(
        override val serverEnvelopeId: String,
        override val messageId: String,
        val code: String,
        val localCopyExists: Boolean,
    ) : InboundEnvelopeResult

    data class LocalCommitFailed(
        override val serverEnvelopeId: String,
        override val messageId: String,
    ) : InboundEnvelopeResult
}
