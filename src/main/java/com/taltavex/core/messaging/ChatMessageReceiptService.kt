/*
 * Sends queued chat receipts one at a time. Each receipt is checked again for privacy admission,
 * encrypted once per ready peer device inside a shared outbox transaction, sent queue id by queue
 * id, and completed only after the server accepted all of its ciphertexts. Store reads and writes
 * run inside serializer.serialized. A failing receipt is skipped, and cancellation propagates.
 */
package com.taltavex.core.messaging

import com.taltavex.core.network.SecureMessageDeliveryEngine
import com.taltavex.core.protocol.OutgoingCiphertextState
import com.taltavex.core.protocol.TransactionalE2eeOutbox
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Sends the delivery and read receipts queued in [rateLimitStore] through the receipt-control
 * [outbox]; [mayShareReceipt] is asked again before each step.
 */
internal class ChatMessageReceiptService(
    private val resolver: RecipientE2eeSessionResolver,
    private val outbox: TransactionalE2eeOutbox,
    private val delivery: SecureMessageDeliveryEngine,
    private val rateLimitStore: ChatReceiptStore,
    private val mayShareReceipt: (String, Boolean) -> Boolean = { _, _ -> true },
    private val serializer: MessagingProtocolSerializer = CallerSerializedMessagingProtocol,
) {
    // Held for a whole drain, so a second caller waits instead of working through the same pending
    // list at the same time.
    private val drainMutex = Mutex()

    suspend fun drain() = drainMutex.withLock {
        // The pending list is read once, so receipts queued during the loop wait for the next
        // drain.
        for (receipt in withContext(Dispatchers.IO) { pendingReceipts() }) {
            try {
                val admittedBeforeRecipientDiscovery = serializer.serialized {
                    admitForPrivacy(receipt)
                }
                if (!admittedBeforeRecipientDiscovery) {
                    continue
                }
                val alreadyPlanned = serializer.serialized {
                    alreadyPrepared(receipt)
                }
                // When an earlier drain already encrypted for every planned device, encryption is
                // skipped and only sending resumes.
                if (!alreadyPlanned) {
                    val prepared = resolver.withReadyDevices(receipt.peer) { devices ->
                        outbox.inSharedTransaction {
                            // Admission is checked again after devices are resolved, so a change
                            // since the first check plans nothing.
                            if (!admitForPrivacy(receipt)) {
                                false
                            } else {
                                val encodedReceipt =
                                    ChatReceiptCodec.encode(receipt.receipt)
                                try {
                                    outbox.planRecipients(receipt.id, devices).forEach { device ->
                                        outbox.encryptAndQueue(receipt.id, device, encodedReceipt)
                                    }
                                } finally {
                                    // The plaintext bytes are zeroed even when planning or
                                    // encryption throws.
                                    encodedReceipt.fill(0)
                                }
                                true
                            }
                        }
                    }
                    if (!prepared) {
                        continue
                    }
                }
                val ids = serializer.serialized {
                    receiptIds(receipt)
                }
                // With no ciphertexts there is nothing to send or complete, so the receipt stays
                // pending.
                if (ids.isEmpty()) {
                    continue
                }
                for (receiptId in ids) {
                    val stillAdmitted = serializer.serialized {
                        admitForPrivacy(receipt)
                    }
                    if (!stillAdmitted) {
                        // Remaining ids stay unsent, so markDelivered finds them not accepted and
                        // does not finalize.
                        break
                    }
                    // Ids are sent one per call so that admission is checked between sends.
                    delivery.drainQueueIds(listOf(receiptId))
                }
                serializer.serialized {
                    markDelivered(receipt)
                }
            } catch (e: CancellationException) {
                // Rethrown so the coroutine stops rather than being swallowed by the generic catch
                // below.
                throw e
            } catch (e: Exception) {
                // A failing receipt is skipped so the rest of the queue still drains.
            }
        }
    }

    private fun pendingReceipts(): List<PendingChatReceipt> = rateLimitStore.pending()

    // A receipt the peer may no longer get is revoked and marked sent, so it is not offered again.
    private fun admitForPrivacy(receipt: PendingChatReceipt): Boolean =
        admitChatReceiptForPrivacy(receipt, outbox, mayShareReceipt, rateLimitStore::complete)

    // Prepared means every planned device already has its ciphertext.
    private fun alreadyPrepared(receipt: PendingChatReceipt): Boolean {
        val planned = outbox.plannedRecipients(receipt.id)
        // For example, 2 planned devices with 1 ciphertext gives false, and so does an empty plan,
        // so encryption runs again.
        return planned.isNotEmpty() && outbox.ciphertextsForMessage(receipt.id).size == planned.size
    }

    private fun receiptIds(receipt: PendingChatReceipt): List<String> =
        outbox.ciphertextsForMessage(receipt.id).map { it.queueId }

    // The receipt is marked sent only once the server accepted every ciphertext of it.
    private fun markDelivered(receipt: PendingChatReceipt) = outbox.inSharedTransaction {
        val ciphertexts = outbox.ciphertextsForMessage(receipt.id)
        // Accepted, accepted and queued fails this check, so the receipt is retried on a later
        // drain. An empty list is never finalized.
        if (ciphertexts.isNotEmpty() && ciphertexts.all { it.state == OutgoingCiphertextState.SERVER_ACCEPTED }) {
            outbox.finalizeServerAccepted(receipt.id)
            rateLimitStore.complete(receipt.id)
        }
    }
}
