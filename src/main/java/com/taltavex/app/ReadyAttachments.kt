/*
 * Delivers a queued outgoing message by its id while holding the outgoing operation mutex, so
 * delivery never overlaps other work guarded by that same mutex.
 */
package com.taltavex.app

import com.taltavex.core.messaging.DurableOutgoingTextSender
import com.taltavex.core.messaging.OutgoingMessageResult
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ReadyAttachments(
    private val outgoingOperationMutex: Mutex,
    private val secureSender: DurableOutgoingTextSender,
) {
    suspend operator fun invoke(messageId: String): OutgoingMessageResult =
        outgoingOperationMutex.withLock {
            secureSender.deliverQueued(messageId)
        }
}
