/*
 * Holds incoming call signals together with the envelope ids kept back as retained.
 */
package com.taltavex.core.calls

data class DurableCallSignalDeliveryBatch(
    val signals: List<DurableIncomingCallSignal>,
    val retainedEnvelopeIds: Set<String>,
)
