package com.taltavex.core.messaging

/** Platform-neutral durable store boundary. */
interface ChatStoreBackend {
    fun containsMessage(messageId: String): Boolean
    fun insertConversation(conversation: StoredConversation)
    fun updateVerificationState(conversationId: String, state: ChatVerificationState, updatedAtEpochMillis: Long)
    fun updateConversationActivity(conversationId: String, updatedAtEpochMillis: Long, unreadDelta: Int)
    fun markConversationRead(conversationId: String, readAtEpochMillis: Long)
    fun insertMessage(message: StoredMessage): Boolean
    fun updateMessageStatus(
        messageId: String,
        status: ChatMessageStatus,
        updatedAtEpochMillis: Long,
        deliveredAtEpochMillis: Long?,
        readAtEpochMillis: Long?
    )

    fun listConversations(): List<StoredConversation>
    fun conversation(id: String): StoredConversation?
    fun conversationByPeer(peerAccountId: String): StoredConversation?
    fun listMessages(conversationId: String, limit: Int): List<StoredMessage>
    /**
     * Cursors pair a creation time with a message id, as built by StoredMessage.historyCursor.
     */
    fun listMessagesAfter(
        conversationId: String,
        after: MessageHistoryCursor,
        limit: Int
    ): List<StoredMessage>

    fun listMessagesInWindow(
        conversationId: String,
        from: MessageHistoryCursor,
        through: MessageHistoryCursor,
        limit: Int
    ): List<StoredMessage>

    fun listMessagesBefore(
        conversationId: String,
        before: MessageHistoryCursor?,
        limit: Int
    ): List<StoredMessage>
    fun interruptedOutgoingMessageIds(): List<String>
    fun outgoingMessageWithText(
        conversationId: String,
        senderAccountId: String,
        text: String
    ): StoredMessage?

    /**
     * Tells whether the conversation is an untouched legacy placeholder; no
     * conversation is one by default.
     */
    fun isUntouchedLegacyPlaceholder(conversationId: String): Boolean = false

    /**
     * Unread count used for notifications; by default the conversation's
     * stored unread count.
     */
    fun notificationUnreadCount(conversationId: String): Int = conversation(conversationId)?.unreadCount ?: 0

    fun message(messageId: String): StoredMessage?

    /**
     * Returns which of the candidate attachment file ids are still referenced
     * by stored history.
     */
    fun referencedAttachmentFileIds(candidateFileIds: Set<String>): Set<String> =
        throw UnsupportedOperationException("Full-history media cache references are not implemented")

    /**
     * Lets a platform reject an ordinary attachment body; accepts every body
     * by default.
     */
    fun assertOrdinaryAttachmentAdmission(body: ByteArray) = Unit
    /**
     * Being generic, this lets a block return a value read inside the same transaction.
     */
    fun <T> transaction(block: () -> T): T
}
