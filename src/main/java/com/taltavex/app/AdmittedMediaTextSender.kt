/*
 * Wraps an OutgoingTextSender so that text sends and ephemeral attachment sends run under one
 * shared Mutex, and so also wait for any other code holding that same mutex. Each call takes the
 * lock, forwards to the delegate, and releases the lock when the delegate returns or throws.
 */
package com.taltavex.app

import com.taltavex.core.messaging.EphemeralAttachmentSender
import com.taltavex.core.messaging.MessageRetentionSelection
import com.taltavex.core.messaging.OutgoingMessageResult
import com.taltavex.core.messaging.OutgoingTextSender
import com.taltavex.core.messaging.SecureAttachment
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs text and ephemeral attachment sends on the same [OutgoingTextSender]
 * while holding the shared outgoing mutex, so they never overlap.
 */
class AdmittedMediaTextSender(
    private val delegate: OutgoingTextSender,
    private val outgoingMutex: Mutex,
) : OutgoingTextSender, EphemeralAttachmentSender {
    override suspend fun sendText(
        conversationId: String,
        text: String,
    ): OutgoingMessageResult = outgoingMutex.withLock {
        delegate.sendText(conversationId, text)
    }

    /**
     * Ephemeral support is found at call time by casting the delegate. A delegate without it
     * throws IllegalStateException while the lock is held, and withLock still releases the lock.
     */
    override suspend fun sendEphemeralAttachment(
        conversationId: String,
        attachment: SecureAttachment,
        selection: MessageRetentionSelection,
    ): OutgoingMessageResult = outgoingMutex.withLock {
        (delegate as? EphemeralAttachmentSender
            ?: throw IllegalStateException("EPHEMERAL_UNAVAILABLE"))
            .sendEphemeralAttachment(conversationId, attachment, selection)
    }
}
