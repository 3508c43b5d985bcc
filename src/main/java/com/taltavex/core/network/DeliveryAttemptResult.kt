/*
 * Models the outcome of one delivery attempt for a queued item; every variant carries its queueId.
 */
package com.taltavex.core.network

sealed interface DeliveryAttemptResult {
    val queueId: String

    data class Accepted(
        override val queueId: String,
        val receipt: CiphertextDeliveryReceipt
    ) : DeliveryAttemptResult

    /**
     * Carries the failure code and the epoch-millisecond time of the next attempt.
     */
    data class RetryScheduled(
        override val queueId: String,
        val code: String,
        val nextAttemptAtEpochMillis: Long
    ) : DeliveryAttemptResult

    data class PermanentFailure(
        override val queueId: String,
        val code: String
    ) : DeliveryAttemptResult
}
