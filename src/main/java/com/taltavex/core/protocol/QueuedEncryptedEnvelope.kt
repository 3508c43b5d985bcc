/*
 * Pairs an outgoing envelope with its queue id, outgoing state, attempt count and next attempt
 * time.
 */
package com.taltavex.core.protocol

data class QueuedEncryptedEnvelope(
    val queueId: String,
    val envelope: EncryptedDeviceEnvelope,
    val state: OutgoingCiphertextState,
    val attemptCount: Int,
    val nextAttemptAtEpochMillis: Long,
)
