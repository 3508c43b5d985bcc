package com.taltavex.core.messaging

import android.content.Context
import com.taltavex.core.network.SecureMessageDeliveryEngine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class ChatMessageReceiptService(
    context: Context,
    protector: ChatDatabaseProtector = ChatDatabaseProtectorFactory.create(context),
    private val resolver: RecipientE2eeSessionResolver =
        RecipientE2eeSessionResolver(context, protector),
    private val outbox: SecureMessagingOutbox = SecureMessagingOutbox(
        context = context,
        protector = protector
    ),
    private val delivery: SecureMessageDeliveryEngine,
    private val rateLimitStore: ChatMessageRateLimitStore =
        ChatMessageRateLimitStore(context, protector),
    private val serializer: MessagingProtocolSerializer = MessagingProtocolSerializer(),
) {
    private val drainMutex = Mutex()

    /**
     * The mutex lets only one drain run at a time; later callers wait.
     */
    suspend fun drain() = drainMutex.withLock {
        for (receipt in withContext(Dispatchers.IO) { pendingReceipts() }) {
            try {
                val admittedBeforeRecipientDiscovery = serializer.serialized {
                    admitForPrivacy(receipt)
                }
                if (!admittedBeforeRecipientDiscovery) {
                    continue
                }
                // A receipt already prepared skips device resolution and encryption and goes
                // straight to delivery.
                val alreadyPlanned = serializer.serialized {
                    alreadyPrepared(receipt)
                }
                if (!alreadyPlanned) {
                    val prepared = resolver.withReadyDevices(receipt.peer) { devices ->
                        outbox.inSharedTransaction {
                            // Admission is checked again inside the shared transaction, because it
                            // can change after the first check; a rejected receipt queues nothing
                            // and is skipped.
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
                                    // The plaintext encoding is zeroed even when planning or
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
                // With no queue ids the receipt is left unmarked.
                if (ids.isEmpty()) {
                    continue
                }
                for (receiptId in ids) {
                    // Admission is rechecked before each queue id, so a receipt that loses
                    // admission mid-way sends none of its remaining ids.
                    val stillAdmitted = serializer.serialized {
                        admitForPrivacy(receipt)
                    }
                    if (!stillAdmitted) {
                        break
                    }
                    delivery.drainQueueIds(listOf(receiptId))
                }
                serializer.serialized {
                    markDelivered(receipt)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the drain stops instead of being swallowed as a
                // per-receipt failure.
                throw e
            } catch (e: Exception) {
                // A failing receipt is skipped so the rest of the queue still drains.
            }
        }
    }

}
