/*
 * Tallies delivery attempt outcomes by variant.
 */
package com.taltavex.core.network

data class DeliveryBatchResult(
    val attempts: List<DeliveryAttemptResult>
) {
    /**
     * Each count rescans attempts on every read; an empty list yields zero.
     */
    val acceptedCount: Int get() = attempts.count { it is DeliveryAttemptResult.Accepted }
    val retryScheduledCount: Int get() = attempts.count { it is DeliveryAttemptResult.RetryScheduled }
    val permanentFailureCount: Int get() = attempts.count { it is DeliveryAttemptResult.PermanentFailure }
}
