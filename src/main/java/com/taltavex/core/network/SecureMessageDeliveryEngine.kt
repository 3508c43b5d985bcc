/*
 * Sends queued encrypted envelopes from a durable queue to the messaging backend one at a time and
 * writes each outcome back to the queue. Both drain entry points pick candidates and pass them to
 * deliverItems, which re-reads each item before calling deliver. deliver wraps deliverAdmitted and
 * turns expiry and held-delivery exceptions into results. deliverAdmitted opens a queue attempt
 * and an optional authorization attempt, submits the request, and sends failures and mismatched
 * receipts to handleFailure. The optional authorization session is checked before each batch and
 * each item, and an authentication failure pauses the item and ends the batch.
 */
package com.taltavex.core.network

import com.taltavex.core.protocol.CiphertextDeliveryAttempt
import com.taltavex.core.protocol.CiphertextDeliveryHeldException
import com.taltavex.core.protocol.CiphertextMessageExpiredException
import com.taltavex.core.protocol.CiphertextQueueDomain
import com.taltavex.core.protocol.DurableCiphertextQueue
import com.taltavex.core.protocol.QueuedEncryptedEnvelope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class SecureMessageDeliveryEngine internal constructor(
    internal val queue: DurableCiphertextQueue,
    private val api: SecureMessagingApi,
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
    private val retryPolicy: DeliveryRetryPolicy = DeliveryRetryPolicy(),
    private val failureClassifier: DeliveryFailureClassifier = DefaultDeliveryFailureClassifier,
    private val authorization: BackendAuthorizationSession? = null,
) {
    /**
     * Compares by reference, so an equal but distinct queue instance gives false.
     */
    fun isBoundToQueue(expected: DurableCiphertextQueue): Boolean = queue === expected

    /**
     * Returns an empty result without reading the queue while authorization is required; otherwise
     * takes at most limit items that the queue reports ready now.
     */
    suspend fun drain(limit: Int = 100): DeliveryBatchResult {
        if (isAuthorizationRequired()) return DeliveryBatchResult(emptyList())
        val due = queue.ready(nowEpochMillis(), limit)
        return deliverItems(due)
    }

    /**
     * Duplicate ids are tried once, and unknown or not-yet-ready ids are dropped without a result.
     * The 500 cap counts the raw collection before de-duplication and is checked after the
     * authorization check, so an oversized list gets an empty result instead of an exception while
     * authorization is required.
     */
    suspend fun drainQueueIds(queueIds: Collection<String>): DeliveryBatchResult {
        if (queueIds.isEmpty()) return DeliveryBatchResult(emptyList())
        if (isAuthorizationRequired()) return DeliveryBatchResult(emptyList())
        require(queueIds.size <= 500) { "Targeted delivery batch cannot exceed 500 queue items" }
        val now = nowEpochMillis()
        val targeted =
            queueIds
                .distinct()
                .mapNotNull { queue.get(it) }
                .filter { queue.isReadyForDelivery(it, now) }
                .sortedBy { it.envelope.createdAtEpochMillis }
        return deliverItems(targeted)
    }

    fun removeLocallyRecordedAccepted(queueId: String) {
        queue.removeAccepted(queueId)
    }

    /**
     * Each item is fetched again and rechecked against a fresh clock, because an earlier delivery
     * in this batch or another caller may have changed or removed it; skipped items add no result.
     */
    private suspend fun deliverItems(items: List<QueuedEncryptedEnvelope>): DeliveryBatchResult {
        val results = ArrayList<DeliveryAttemptResult>(items.size)
        for (item in items) {
            if (isAuthorizationRequired()) break
            val current = queue.get(item.queueId)
            if (current == null || !queue.isReadyForDelivery(current, nowEpochMillis())) continue
            val result = deliver(current)
            results.add(result)
            // Stop the batch once the backend asks for re-authentication.
            if (
                result is DeliveryAttemptResult.RetryScheduled &&
                result.code in setOf("AUTH_REQUIRED", "AUTH_SESSION_MISMATCH")
            ) {
                break
            }
        }
        return DeliveryBatchResult(results)
    }
    /**
     * A null authorization session means authorization is never required.
     */
    fun isAuthorizationRequired(): Boolean = authorization?.isAuthRequired == true

    /**
     * Expiry invalidates every entry for the message id, not only this queue entry. A held
     * delivery is reported as due now and leaves the queue untouched here.
     */
    private suspend fun deliver(item: QueuedEncryptedEnvelope): DeliveryAttemptResult = try {
        deliverAdmitted(item)
    } catch (_: CiphertextMessageExpiredException) {
        queue.invalidateMessage(item.envelope.messageId)
        DeliveryAttemptResult.PermanentFailure(item.queueId, "MESSAGE_EXPIRED")
    } catch (_: CiphertextDeliveryHeldException) {
        DeliveryAttemptResult.RetryScheduled(
            queueId = item.queueId,
            code = "CONTENT_REGISTRATION_PENDING",
            nextAttemptAtEpochMillis = nowEpochMillis(),
        )
    }

    private suspend fun deliverAdmitted(item: QueuedEncryptedEnvelope): DeliveryAttemptResult {
        val authorizationAttempt = authorization?.beginAttempt()
        val attempt = queue.beginDeliveryAttempt(item.queueId)
        val inFlight = attempt.item
        // suppressPush is true only for the RECEIPT_CONTROL domain and false otherwise, replacing
        // whatever from() set.
        val request = CiphertextDeliveryRequest.from(inFlight.envelope).copy(
            suppressPush = queue.domain == CiphertextQueueDomain.RECEIPT_CONTROL,
        )
        val result = try {
            api.submitCiphertext(request, inFlight.queueId)
        } catch (error: CancellationException) {
            try {
                queue.markRetryableFailure(
                    inFlight.queueId,
                    nowEpochMillis().coerceAtLeast(1),
                )
            } catch (_: CiphertextMessageExpiredException) {
                queue.invalidateMessage(inFlight.envelope.messageId)
            }
            throw error
        } catch (authorizationFailure: BackendAuthorizationPersistenceException) {
            // NonCancellable lets the refund finish even if the caller is being cancelled, before
            // the failure is rethrown.
            withContext(NonCancellable + Dispatchers.IO) {
                queue.refundObsoleteAuthorizationAttempt(
                    attempt,
                    nowEpochMillis().coerceAtLeast(1),
                )
            }
            throw authorizationFailure
        } catch (_: Exception) {
            NetworkResult.Failure("NETWORK_IO")
        }
        // Expiry is checked even after success, so a late acceptance still ends as MESSAGE_EXPIRED
        // through deliver.
        if (queue.expired(inFlight.envelope.messageId, nowEpochMillis())) {
            throw CiphertextMessageExpiredException()
        }
        return when (result) {
            is NetworkResult.Failure -> handleFailure(attempt, result.code, authorizationAttempt)
            is NetworkResult.Success -> {
                val receipt = result.value
                // A receipt for another message or device is not recorded as accepted; it is
                // treated as an INVALID_SERVER_RECEIPT failure.
                if (receiptMatches(inFlight, receipt)) {
                    queue.markServerAccepted(inFlight.queueId)
                    DeliveryAttemptResult.Accepted(inFlight.queueId, receipt)
                } else {
                    handleFailure(attempt, "INVALID_SERVER_RECEIPT", authorizationAttempt)
                }
            }
        }
    }

    private fun receiptMatches(
        item: QueuedEncryptedEnvelope,
        receipt: CiphertextDeliveryReceipt,
    ): Boolean {
        return receipt.messageId == item.envelope.messageId &&
            receipt.recipientDeviceId == item.envelope.recipient.deviceId
    }

    private suspend fun handleFailure(
        attempt: CiphertextDeliveryAttempt,
        code: String,
        authorizationAttempt: BackendAuthorizationAttempt?,
    ): DeliveryAttemptResult {
        val item = attempt.item
        // Authentication codes skip the classifier and the attempt budget. With no authorization
        // attempt, or when runIfCurrent yields null, the pause is applied directly. If the pause
        // returns false, the attempt is refunded instead.
        if (code in setOf("AUTH_REQUIRED", "AUTH_SESSION_MISMATCH")) {
            val scheduledAt = nowEpochMillis().coerceAtLeast(1)
            withContext(NonCancellable + Dispatchers.IO) {
                try {
                    authorizationAttempt?.requireAuthentication()
                    val scheduled = authorizationAttempt?.runIfCurrent {
                        queue.markAuthorizationPaused(attempt, scheduledAt)
                    } ?: queue.markAuthorizationPaused(attempt, scheduledAt)
                    if (!scheduled) {
                        queue.refundObsoleteAuthorizationAttempt(attempt, scheduledAt)
                    }
                } catch (sessionEnded: Exception) {
                    queue.refundObsoleteAuthorizationAttempt(attempt, scheduledAt)
                    throw sessionEnded
                }
            }
            if (queue.expired(item.envelope.messageId, nowEpochMillis())) {
                throw CiphertextMessageExpiredException()
            }
            return DeliveryAttemptResult.RetryScheduled(
                queueId = item.queueId,
                code = code,
                nextAttemptAtEpochMillis = scheduledAt,
            )
        }
        // Example: with maxAttempts 5 and attemptCount 2, a retryable code schedules the item at
        // now plus delayForAttempt(2). At attemptCount 5 it falls through to permanent failure.
        if (failureClassifier.isRetryable(code) && item.attemptCount < retryPolicy.maxAttempts) {
            val nextAttemptAt = nowEpochMillis() + retryPolicy.delayForAttempt(item.attemptCount)
            queue.markRetryableFailure(item.queueId, nextAttemptAt)
            return DeliveryAttemptResult.RetryScheduled(item.queueId, code, nextAttemptAt)
        }
        // Reached for codes the classifier rejects or when the attempt budget is used up.
        queue.markPermanentFailure(item.queueId)
        return DeliveryAttemptResult.PermanentFailure(item.queueId, code)
    }
}
