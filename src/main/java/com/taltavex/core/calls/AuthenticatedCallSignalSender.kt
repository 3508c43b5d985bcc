/*
 * Sends one encrypted call signal through the signaling API and turns the network result into a
 * send result. Transient failures are retried up to two more times, pausing 100 ms and then 300
 * ms, with the same idempotency key on every attempt. All of this must fit in a two-second budget
 * measured by an injectable monotonic clock. A failure is reported as retryable unless its code is
 * in the permanent set.
 */
package com.taltavex.core.calls

import com.taltavex.core.network.AuthenticatedCallSignalingApi
import com.taltavex.core.network.NetworkResult
import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.delay

class AuthenticatedCallSignalSender(
    private val api: AuthenticatedCallSignalingApi,
    private val monotonicNanos: () -> Long = { System.nanoTime() },
) : CallSignalSender {
    override suspend fun send(
        recipient: MessagingDeviceAddress,
        ciphertext: ByteArray,
        expiresAtEpochMillis: Long,
        idempotencyKey: String,
    ): CallSignalSendResult {
        // The budget is measured from this reading. A fake clock can be injected to drive the
        // timing checks in tests.
        val startedAt = monotonicNanos()
        var attempt = 0
        var result = api.submitOpaqueSignal(
            recipient,
            ciphertext,
            expiresAtEpochMillis,
            idempotencyKey,
        )
        while (result is NetworkResult.Failure) {
            // The first retry waits 100 ms and the second waits 300 ms. For example, if 50 ms have
            // passed before the first retry, 50 + 100 is under 2000, so the retry goes ahead.
            val delayMillis = if (attempt == 0) FIRST_RETRY_DELAY_MILLIS else SECOND_RETRY_DELAY_MILLIS
            val elapsedBefore = monotonicNanos() - startedAt
            // Retry only transient failures, and only while the pause still fits in the send budget.
            val canRetry = result.code in TRANSIENT_NETWORK_FAILURES &&
                attempt < MAX_SIGNAL_RETRIES &&
                elapsedBefore >= 0 &&
                elapsedBefore + NANOS_PER_MILLI * delayMillis < SIGNAL_SEND_BUDGET_NANOS
            if (!canRetry) {
                // A code in neither set is not retried here but is still reported as retryable to
                // the caller.
                return CallSignalSendResult.Failed(
                    code = result.code,
                    retryable = result.code !in PERMANENT_NETWORK_FAILURES,
                )
            }
            delay(delayMillis)
            // The sleep can overrun the budget, so elapsed time is checked again before another
            // call is spent on it.
            if (monotonicNanos() - startedAt >= SIGNAL_SEND_BUDGET_NANOS) {
                return CallSignalSendResult.Failed(
                    code = result.code,
                    retryable = true,
                )
            }
            attempt += 1
            result = api.submitOpaqueSignal(
                recipient,
                ciphertext,
                expiresAtEpochMillis,
                idempotencyKey,
            )
        }
        return when (result) {
            is NetworkResult.Success -> CallSignalSendResult.Sent(result.value)
            is NetworkResult.Failure -> CallSignalSendResult.Failed(
                code = result.code,
                retryable = result.code !in PERMANENT_NETWORK_FAILURES,
            )
        }
    }

    private companion object {
        private const val FIRST_RETRY_DELAY_MILLIS = 100L
        private const val SECOND_RETRY_DELAY_MILLIS = 300L
        /**
         * Together with the first call, this allows at most three submissions.
         */
        private const val MAX_SIGNAL_RETRIES = 2
        private const val NANOS_PER_MILLI = 1_000_000L
        private const val SIGNAL_SEND_BUDGET_NANOS = 2_000_000_000L

        private val PERMANENT_NETWORK_FAILURES = setOf(
            "AUTH_REQUIRED",
            "PAYLOAD_TOO_LARGE",
            "BACKEND_REDIRECT_REJECTED",
            "BAD_REQUEST",
            "FORBIDDEN",
            "NOT_FOUND",
            "GONE",
            "CONFLICT",
        )

        private val TRANSIENT_NETWORK_FAILURES = setOf(
            "BACKEND_UNAVAILABLE",
            "NETWORK_IO",
            "REQUEST_TIMEOUT",
        )
    }
}
