package com.taltavex.core.messaging

/**
 * Keeps conversations and messages in process memory behind one lock. Stored records are copies,
 * and message bodies are copied on the way in and out, so callers never hold an array that the
 * store also holds.
 */
internal class InMemoryChatStoreBackend : ChatStoreBackend {
    /**
     * Keyed by conversation id in insertion order, which is the order in which conversationByPeer
     * finds its first match.
     */
    private val conversations = linkedMapOf<String, StoredConversation>()
    private val messages = linkedMapOf<String, StoredMessage>()
    /**
     * Every method synchronizes on this monitor. JVM monitors are reentrant, so a transaction
     * block can call the other methods on the same thread without deadlock.
     */
    private val lock = Any()

    override fun conversation(id: String): StoredConversation? = synchronized(lock) {
        conversations[id]?.copy()
    }

    override fun conversationByPeer(peerAccountId: String): StoredConversation? = synchronized(lock) {
        // Linear scan. insertConversation refuses a second conversation for the same peer, so
        // normally at most one entry can match.
        conversations.values.firstOrNull { it.peerAccountId == peerAccountId }?.copy()
    }

    override fun listConversations(): List<StoredConversation> = synchronized(lock) {
        // Newest activity comes first, and ties go by ascending id. For example, updatedAt values
        // 5 and 9 list 9 first, and two at 5 with ids "a" and "b" list "a" first.
        conversations.values
            .map { it.copy() }
            .sortedWith(compareByDescending<StoredConversation> { it.updatedAtEpochMillis }.thenBy { it.id })
    }

    override fun insertConversation(conversation: StoredConversation) {
        synchronized(lock) {
            // The insert is silently dropped if the peer already has a conversation or if the id
            // is taken (putIfAbsent), so the first record for either one wins.
            if (conversations.values.none { it.peerAccountId == conversation.peerAccountId }) {
                conversations.putIfAbsent(conversation.id, conversation.copy())
            }
        }
    }

    override fun updateConversationActivity(
        conversationId: String,
        updatedAtEpochMillis: Long,
        unreadDelta: Int,
    ) {
        synchronized(lock) {
            // An unknown conversation id is a no-op.
            val current = conversations[conversationId] ?: return
            conversations[conversationId] = current.copy(
                updatedAtEpochMillis = updatedAtEpochMillis,
                unreadCount = (current.unreadCount + unreadDelta).coerceAtLeast(0),
            )
        }
    }

    override fun updateVerificationState(
        conversationId: String,
        state: ChatVerificationState,
        updatedAtEpochMillis: Long,
    ) {
        synchronized(lock) {
            val current = conversations[conversationId] ?: return
            conversations[conversationId] = current.copy(
                verificationState = state,
                updatedAtEpochMillis = updatedAtEpochMillis,
            )
        }
    }

    /**
     * Only a boolean escapes, so no copy is needed.
     */
    override fun containsMessage(messageId: String): Boolean = synchronized(lock) {
        messages.containsKey(messageId)
    }

    override fun message(messageId: String): StoredMessage? = synchronized(lock) {
        messages[messageId]?.let(::deepCopy)
    }

    override fun outgoingMessageWithText(
        conversationId: String,
        senderAccountId: String,
        text: String,
    ): StoredMessage? = synchronized(lock) {
        // The text is encoded as UTF-8 and matched byte for byte against stored bodies, so only an
        // identical encoding matches.
        val requestedBytes = text.encodeToByteArray()
        try {
            // Among the matching outgoing text messages, maxWithOrNull takes the one that sorts
            // last by HISTORY_ORDER, the same end that listMessagesBefore keeps with takeLast.
            messages.values
                .filter {
                    it.conversationId == conversationId &&
                        it.senderAccountId == senderAccountId &&
                        it.direction == ChatMessageDirection.OUTGOING &&
                        it.type == ChatMessageType.TEXT &&
                        it.body.contentEquals(requestedBytes)
                }
                .maxWithOrNull(HISTORY_ORDER)
                ?.let(::deepCopy)
        } finally {
            // Wipe the encoded plaintext once the lookup is done.
            requestedBytes.fill(0)
        }
    }

    override fun referencedAttachmentFileIds(candidateFileIds: Set<String>): Set<String> =
        synchronized(lock) {
            val candidates = validatedMediaCacheCandidates(candidateFileIds)
            buildSet {
                for (message in messages.values) {
                    // The scan stops once the result holds as many ids as there are candidates,
                    // because no further message can add a new one.
                    if (size == candidates.size) break
                    // Each message adds at most one id, and only when one is found among the
                    // candidates.
                    val mediaCacheId = referencedMediaCacheId(message.body, candidates)
                    if (mediaCacheId != null) add(mediaCacheId)
                }
            }
        }

    override fun interruptedOutgoingMessageIds(): List<String> = synchronized(lock) {
        messages.values
            .filter {
                // Outgoing messages left in these four pre-delivery statuses are listed oldest
                // createdAt first, with id breaking ties.
                it.direction == ChatMessageDirection.OUTGOING &&
                    it.status in setOf(
                        ChatMessageStatus.LOCAL_QUEUED,
                        ChatMessageStatus.ENCRYPTING,
                        ChatMessageStatus.CIPHERTEXT_QUEUED,
                        ChatMessageStatus.SENDING,
                    )
            }
            .sortedWith(compareBy<StoredMessage> { it.createdAtEpochMillis }.thenBy { it.id })
            .map(StoredMessage::id)
    }

    override fun listMessages(conversationId: String, limit: Int): List<StoredMessage> =
        listMessagesBefore(conversationId, before = null, limit = limit)

    override fun listMessagesBefore(
        conversationId: String,
        before: MessageHistoryCursor?,
        limit: Int,
    ): List<StoredMessage> = synchronized(lock) {
        // A limit outside 1..2000 throws IllegalArgumentException before any filtering.
        require(limit in 1..2_000) { "Message query limit must be 1-2000" }
        // Keeps messages strictly before the cursor, sorts them ascending, then takes the last
        // `limit`. With five older messages and a limit of 2, the two nearest the cursor come
        // back, oldest first.
        messages.values
            .filter { message ->
                message.conversationId == conversationId &&
                    (before == null || compareHistory(historyCursor(message), before) < 0)
            }
            .sortedWith(HISTORY_ORDER)
            .takeLast(limit)
            .map(::deepCopy)
    }

    override fun listMessagesAfter(
        conversationId: String,
        after: MessageHistoryCursor,
        limit: Int,
    ): List<StoredMessage> = synchronized(lock) {
        require(limit in 1..2_000) { "Message query limit must be 1-2000" }
        // Strictly after the cursor. take keeps the `limit` messages nearest the cursor, mirroring
        // takeLast in listMessagesBefore.
        messages.values
            .filter { message ->
                message.conversationId == conversationId &&
                    compareHistory(historyCursor(message), after) > 0
            }
            .sortedWith(HISTORY_ORDER)
            .take(limit)
            .map(::deepCopy)
    }

    override fun listMessagesInWindow(
        conversationId: String,
        from: MessageHistoryCursor,
        through: MessageHistoryCursor,
        limit: Int,
    ): List<StoredMessage> = synchronized(lock) {
        require(limit in 1..2_000) { "Message query limit must be 1-2000" }
        // Both bounds are inclusive. If `from` sorts after `through`, nothing matches and the list
        // is empty.
        messages.values
            .filter { message ->
                message.conversationId == conversationId &&
                    compareHistory(historyCursor(message), from) >= 0 &&
                    compareHistory(historyCursor(message), through) <= 0
            }
            .sortedWith(HISTORY_ORDER)
            .take(limit)
            .map(::deepCopy)
    }

    override fun insertMessage(message: StoredMessage): Boolean = synchronized(lock) {
        // A duplicate id returns false and leaves the stored message untouched.
        if (message.id in messages) {
            false
        } else {
            // Stored as a deep copy, so later writes to the caller's body array don't change the
            // store.
            messages[message.id] = deepCopy(message)
            true
        }
    }

    override fun updateMessageStatus(
        messageId: String,
        status: ChatMessageStatus,
        updatedAtEpochMillis: Long,
        deliveredAtEpochMillis: Long?,
        readAtEpochMillis: Long?,
    ) {
        synchronized(lock) {
            // An unknown message id is a no-op.
            val current = messages[messageId] ?: return
            messages[messageId] = current.copy(
                body = current.body.copyOf(),
                status = status,
                updatedAtEpochMillis = updatedAtEpochMillis,
                deliveredAtEpochMillis = deliveredAtEpochMillis ?: current.deliveredAtEpochMillis,
                readAtEpochMillis = readAtEpochMillis ?: current.readAtEpochMillis,
            )
        }
    }

    override fun markConversationRead(conversationId: String, readAtEpochMillis: Long) {
        synchronized(lock) {
            // The unread count is zeroed only if the conversation exists. Messages are updated
            // either way.
            conversations[conversationId]?.let { current ->
                conversations[conversationId] = current.copy(unreadCount = 0)
            }
            // Only existing keys are reassigned, which is not a structural change to a
            // LinkedHashMap, so iteration goes on. Every incoming message becomes READ, and any
            // already read get their read time overwritten.
            for ((id, message) in messages) {
                if (message.conversationId == conversationId &&
                    message.direction == ChatMessageDirection.INCOMING
                ) {
                    messages[id] = message.copy(
                        body = message.body.copyOf(),
                        status = ChatMessageStatus.READ,
                        updatedAtEpochMillis = readAtEpochMillis,
                        readAtEpochMillis = readAtEpochMillis,
                    )
                }
            }
        }
    }

    // Restores the snapshots taken before the block if it fails.
    override fun <T> transaction(block: () -> T): T = synchronized(lock) {
        // The conversation snapshot shares record instances, because stored conversations are
        // always replaced through copy and never changed in place. Message bodies are deep-copied.
        // On success both snapshots are simply dropped.
        val conversationSnapshot = LinkedHashMap(conversations)
        val messageSnapshot = LinkedHashMap(messages.mapValuesTo(linkedMapOf(), { deepCopy(it.value) }))
        try {
            block()
        } catch (failure: Throwable) {
            conversations.clear()
            conversations.putAll(conversationSnapshot)
            messages.clear()
            messages.putAll(messageSnapshot)
            throw failure
        }
    }

    /**
     * Only the body array needs its own copy. The data-class copy handles the other fields.
     */
    private fun deepCopy(message: StoredMessage): StoredMessage =
        message.copy(body = message.body.copyOf())
}
