package com.taltavex.app

import com.taltavex.core.messaging.InboundBatchResult
import com.taltavex.core.messaging.InboundEnvelopeResult

/**
 * Pulls batches until none are pending. A non-Processed result or fetch failure returns false at
 * once; otherwise true only if every batch was fully acknowledged.
 */
suspend fun drainIncomingMessagesFromPush(
    sync: suspend () -> InboundBatchResult,
): Boolean {
    var confirmable = true
    while (true) {
        val result = sync() as? InboundBatchResult.Processed ?: return false
        if (result.fetchFailure != null) return false
        // Unavailable envelopes, or any envelope that was not acknowledged, leave the push
        // unconfirmed while the remaining pages are still drained.
        if (result.unavailable.isNotEmpty()) {
            confirmable = false
        } else if (result.envelopes.any { it !is InboundEnvelopeResult.Acknowledged }) {
            confirmable = false
        }
        if (!result.hasMorePending) return confirmable
    }
}
