/*
 * Wraps another durable outgoing sender so that every enqueue and delivery call runs on the IO
 * dispatcher, inside the operation gate, and only after the profile has been admitted. Enqueue
 * calls go straight to the delegate once that check passes. Delivery also runs under a mutex that
 * is passed in, so any sender sharing the same Mutex cannot deliver at the same time. The
 * authorization session then decides which sender handles the delivery.
 */
package com.taltavex.app

import com.taltavex.core.messaging.ChatReplyReference
import com.taltavex.core.messaging.DurableOutgoingTextSender
import com.taltavex.core.messaging.LocalChatMessage
import com.taltavex.core.messaging.MessageRetentionSelection
import com.taltavex.core.messaging.OutgoingMessageResult
import com.taltavex.core.messaging.SecureAttachment
import com.taltavex.core.network.BackendAuthorizationSession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A null validatedProfile makes every call throw IllegalStateException("ACCOUNT_NOT_CONFIGURED").
 * A null authorization means deliveries always go to the delegate.
 */
internal class RuntimeOutgoingTextSender(
    private val delegate: DurableOutgoingTextSender,
    private val operations: RuntimeOperationGate,
    private val deliveryMutex: Mutex,
    private val validatedProfile: RuntimeDraftProfileKey?,
    private val authorization: BackendAuthorizationSession? = null,
    private val authPausedSender: DurableOutgoingTextSender? = null,
) : DurableOutgoingTextSender {
    override suspend fun enqueueText(
        messageId: String,
        conversationId: String,
        text: String,
    ): LocalChatMessage = withContext(Dispatchers.IO) {
        operations.run {
            requireAdmittedProfile()
            delegate.enqueueText(messageId, conversationId, text)
        }
    }

    override suspend fun enqueueEphemeralText(
        messageId: String,
        conversationId: String,
        text: String,
        selection: MessageRetentionSelection,
    ): LocalChatMessage = withContext(Dispatchers.IO) {
        operations.run {
            requireAdmittedProfile()
            delegate.enqueueEphemeralText(messageId, conversationId, text, selection)
        }
    }

    override suspend fun enqueueReplyText(
        messageId: String,
        conversationId: String,
        text: String,
        reference: ChatReplyReference,
    ): LocalChatMessage = withContext(Dispatchers.IO) {
        operations.run {
            requireAdmittedProfile()
            delegate.enqueueReplyText(messageId, conversationId, text, reference)
        }
    }

    override suspend fun enqueueEphemeralAttachment(
        messageId: String,
        conversationId: String,
        attachment: SecureAttachment,
        selection: MessageRetentionSelection,
    ): LocalChatMessage = withContext(Dispatchers.IO) {
        operations.run {
            requireAdmittedProfile()
            delegate.enqueueEphemeralAttachment(messageId, conversationId, attachment, selection)
        }
    }

    override suspend fun deliverQueued(messageId: String): OutgoingMessageResult = withContext(Dispatchers.IO) {
        operations.run {
            deliveryMutex.withLock {
                // The admission check runs after the lock is taken, so it reflects the gate state
                // when delivery starts, not when the caller began waiting.
                requireAdmittedProfile()
                // While re-authorization is required, delivery goes to the paused
                // sender; without one the message stays pending.
                if (authorization?.isAuthRequired == true) {
                    // For example, with auth required and no paused sender, deliverQueued("m1")
                    // returns RetryPending("m1", "AUTH_REQUIRED") and the delegate is never
                    // called.
                    authPausedSender?.deliverQueued(messageId)
                        ?: OutgoingMessageResult.RetryPending(messageId, "AUTH_REQUIRED")
                } else {
                    delegate.deliverQueued(messageId)
                }
            }
        }
    }

    /**
     * The gate is checked first, so a closed gate fails before a missing profile is ever reported.
     */
    private fun requireAdmittedProfile() {
        operations.requireOpen()
        checkNotNull(validatedProfile) { "ACCOUNT_NOT_CONFIGURED" }
    }
}
