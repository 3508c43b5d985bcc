/*
 * Declares the local chat store contract. Conversations and per-conversation snapshots are exposed
 * as StateFlows, while suspend methods change or query the store. Outgoing messages are enqueued
 * and then moved through updateOutgoingStatus, and incoming ones are committed by messageId, which
 * containsMessage can check beforehand. Several members default to throwing
 * UnsupportedOperationException, so they work only where an implementation overrides them. The
 * interface also inherits ChatSearch.
 */
package com.taltavex.core.messaging

import kotlinx.coroutines.flow.StateFlow

interface LocalChatRepository : ChatSearch {
    val conversations: StateFlow<List<ConversationSummary>>

    suspend fun initialize()

    /**
     * Callers read the current snapshot through value and collect later changes from the same
     * flow.
     */
    fun observeConversation(conversationId: String): StateFlow<ConversationSnapshot>

    suspend fun ensureDirectConversation(
        conversationId: String,
        peerAccountId: String,
        peerDisplayName: String,
        verificationState: ChatVerificationState = ChatVerificationState.UNVERIFIED,
    ): LocalConversation

    /**
     * No messageId is passed here, so the implementation picks it. The overload below takes one
     * from the caller instead.
     */
    suspend fun enqueueOutgoingText(
        conversationId: String,
        text: String,
    ): LocalChatMessage

    /**
     * Clients that may be retried after process death should provide stable identifiers.
     */
    suspend fun enqueueOutgoingText(
        messageId: String,
        conversationId: String,
        text: String,
    ): LocalChatMessage = throw UnsupportedOperationException("Idempotent local enqueue unavailable")

    /**
     * Ephemeral text also needs a MessageRetentionSelection, and the default throws unless the
     * backend overrides it.
     */
    suspend fun enqueueEphemeralText(
        messageId: String,
        conversationId: String,
        text: String,
        selection: MessageRetentionSelection,
    ): LocalChatMessage = throw UnsupportedOperationException("Ephemeral storage unavailable")

    suspend fun enqueueEphemeralAttachment(
        messageId: String,
        conversationId: String,
        attachment: SecureAttachment,
        selection: MessageRetentionSelection,
    ): LocalChatMessage = throw UnsupportedOperationException("Ephemeral storage unavailable")

    suspend fun interruptedOutgoingMessageIds(): List<String>

    suspend fun loadOlderMessages(conversationId: String)

    suspend fun showLatestMessages(conversationId: String)

    /**
     * Kotlin evaluates the default eventAtEpochMillis on each call, so it is the wall clock at
     * call time.
     */
    suspend fun updateOutgoingStatus(
        messageId: String,
        status: ChatMessageStatus,
        eventAtEpochMillis: Long = System.currentTimeMillis(),
    ): LocalChatMessage

    suspend fun containsMessage(messageId: String): Boolean

    /**
     * Plaintext arrives as raw bytes with the sender's account and device, and the result is a
     * LocalMessageCommitResult, not the stored message.
     */
    suspend fun commitIncomingText(
        messageId: String,
        senderAccountId: String,
        senderDeviceId: Int,
        createdAtEpochMillis: Long,
        plaintext: ByteArray,
    ): LocalMessageCommitResult

    suspend fun markConversationRead(
        conversationId: String,
        readAtEpochMillis: Long = System.currentTimeMillis(),
    )

    suspend fun message(messageId: String): LocalChatMessage?

    suspend fun outgoingMessageWithText(
        conversationId: String,
        text: String,
    ): LocalChatMessage? = throw UnsupportedOperationException("Full-history attachment lookup is not implemented")

    suspend fun outgoingEphemeralAttachment(
        conversationId: String,
        attachment: SecureAttachment,
    ): LocalChatMessage? = throw UnsupportedOperationException("Ephemeral storage unavailable")

    suspend fun referencedAttachmentFileIds(
        candidateFileIds: Set<String>,
    ): Set<String> = throw UnsupportedOperationException("Full-history media cache references are not implemented")
}
