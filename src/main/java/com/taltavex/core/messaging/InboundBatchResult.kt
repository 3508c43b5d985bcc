/*
 * Outcome of one inbound batch run: either processed per-envelope results or a failed fetch.
 */
package com.taltavex.core.messaging

import com.taltavex.core.network.UnavailableIncomingCiphertext

sealed interface InboundBatchResult {
    /**
     * A Processed result can still carry a FetchFailed, so results and a fetch error may arrive
     * together.
     */
    data class Processed(
        val envelopes: List<InboundEnvelopeResult>,
        val unavailable: List<UnavailableIncomingCiphertext> = emptyList(),
        val hasMorePending: Boolean = false,
        val fetchFailure: FetchFailed? = null,
    ) : InboundBatchResult

    data class FetchFailed(val code: String, val requestId: String?) : InboundBatchResult
}
