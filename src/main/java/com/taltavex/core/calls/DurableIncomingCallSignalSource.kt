package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

/** Durable accepted-signal view consumed by the call runtime. */
interface DurableIncomingCallSignalSource {
    suspend fun pendingAccepted(
        limit: Int = 100,
    ): List<DurableIncomingCallSignal>

    /**
     * Returns a deterministic window plus only those retained IDs that exist within the queue's
     * bounded visibility scan.
     */
    suspend fun pendingDeliveryBatch(
        limit: Int,
        retainedEnvelopeIds: Set<String>,
    ): DurableCallSignalDeliveryBatch {
        // With retained IDs, a fixed 500-signal scan keeps retained entries from using up the
        // limit; a limit above 500 is cut to 500.
        val visibleScanLimit = if (retainedEnvelopeIds.isEmpty()) {
            limit
        } else {
            500
        }
        val visible = pendingAccepted(visibleScanLimit)
        // For example, limit 10 with 3 retained among the first 13 visible still yields 10 ready
        // signals.
        val ready = visible.filterNot { it.serverEnvelopeId in retainedEnvelopeIds }.take(limit)
        // Keeps queue order and reports only retained IDs seen in this scan; retained IDs beyond
        // it are left out.
        val visibleRetained = visible.map { it.serverEnvelopeId }
            .filterTo(LinkedHashSet()) { it in retainedEnvelopeIds }
        return DurableCallSignalDeliveryBatch(ready, visibleRetained)
    }

    /** Call-scoped terminal reconciliation; the default source has none. */
    suspend fun pendingTerminalControls(
        callId: CallId,
        eligibleSenders: Set<MessagingDeviceAddress>,
        limit: Int = 100,
    ): List<DurableIncomingCallSignal> = emptyList()

    /** Whether this exact signal is among the pending accepted signals. */
    suspend fun isAcceptedPending(
        signal: DurableIncomingCallSignal,
    ): Boolean = pendingAccepted(500).contains(signal)

    /**
     * Consumes by envelope ID, so any signal carrying the same ID matches.
     */
    suspend fun consumeAccepted(signal: DurableIncomingCallSignal): Boolean =
        consumeAccepted(signal.serverEnvelopeId)

    suspend fun consumeAccepted(serverEnvelopeId: String): Boolean

    /** Sources that cannot retain an accepted signal until a decision provide no lease. */
    suspend fun retainAcceptedUntilDecision(
        signal: DurableIncomingCallSignal,
    ): CallSignalRetention = CallSignalRetention.Refused
}
