/*
 * Presents a direct-chat repository and a group-chat service as one LocalChatRepository, sending
 * each conversation call to one of them based on isGroupConversation. Conversation lists from both
 * sources are merged and sorted newest first, with ties broken by conversation id. A coroutine
 * launched in the given scope keeps a state flow up to date, but reads of the current value
 * recompute it from both sources. Calls keyed only by message id ask the group service first and
 * fall back to the direct store. Media cache deletion consults both stores.
 */
package com.taltavex.core.messaging

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch

class GroupAwareChatRepository(
    private val direct: LocalChatRepository,
    private val groups: GroupChatService,
    scope: CoroutineScope,
) : LocalChatRepository, MediaCacheReferenceGuard {
    /**
     * Seeded synchronously from both sources' current values, so the flow holds a real list before
     * the init collector emits anything.
     */
    private val mutableConversations = MutableStateFlow(summaries())
    private val summaryStream = mutableConversations.asStateFlow()

    // Collection follows the merged stream, while the current value is always recomputed from both sources.
    override val conversations: StateFlow<List<ConversationSummary>> =
        object : StateFlow<List<ConversationSummary>> by summaryStream {
            // Recomputing on every read means callers see both sources' latest values even when
            // the collector has not yet caught up, while collectors still receive only the stored
            // emissions.
            override val value: List<ConversationSummary>
                get() = summaries()

            // Derived from the recomputed value so that replayCache agrees with value instead of
            // with the possibly stale stored list.
            override val replayCache: List<List<ConversationSummary>>
                get() = listOf(value)
        }

    init {
        scope.launch {
            // combine waits for one value from each source, and both are StateFlows, so the first
            // merged list arrives at once. Example: entries (900, "c"), (500, "b") and (500, "a")
            // come out in the order c, a, b.
            combine(direct.conversations, groups.conversations) { first, second ->
                (first + second).sortedWith(compareByDescending<ConversationSummary> { it.lastMessageAtEpochMillis }.thenBy { it.conversationId })
            }.collect { mutableConversations.value = it }
        }
    }

    /**
     * Uses the same comparator as the collector; if the two orderings differ, value and the
     * collected emissions would disagree.
     */
    private fun summaries() = (direct.conversations.value + groups.conversations.value)
        .sortedWith(compareByDescending<ConversationSummary> { it.lastMessageAtEpochMillis }.thenBy { it.conversationId })

    override fun observeConversation(conversationId: String): StateFlow<ConversationSnapshot> =
        if (isGroupConversation(conversationId)) groups.observeConversation(conversationId)
        else direct.observeConversation(conversationId)

    override suspend fun loadOlderMessages(conversationId: String) =
        if (isGroupConversation(conversationId)) groups.loadOlder(conversationId)
        else direct.loadOlderMessages(conversationId)

    override suspend fun showLatestMessages(conversationId: String) =
        if (isGroupConversation(conversationId)) groups.showLatest(conversationId)
        else direct.showLatestMessages(conversationId)

    /**
     * Only the direct store is initialized here; the group service gets no initialize call through
     * this class.
     */
    override suspend fun initialize() = direct.initialize()
    override suspend fun ensureDirectConversation(conversationId: String, peerAccountId: String, peerDisplayName: String, verificationState: ChatVerificationState): LocalConversation {
        // require throws IllegalArgumentException with this message when a group id reaches a
        // direct-only operation.
        require(!isGroupConversation(conversationId)) { "GROUP_IS_NOT_A_DIRECT_CONVERSATION" }
        return direct.ensureDirectConversation(conversationId, peerAccountId, peerDisplayName, verificationState)
    }

    /**
     * Generates a random UUID message id and delegates to the overload below, so routing logic
     * lives in one place.
     */
    override suspend fun enqueueOutgoingText(conversationId: String, text: String): LocalChatMessage =
        enqueueOutgoingText(UUID.randomUUID().toString(), conversationId, text)

    override suspend fun enqueueOutgoingText(messageId: String, conversationId: String, text: String): LocalChatMessage =
        if (isGroupConversation(conversationId)) groups.enqueueText(messageId, conversationId, text)
        else direct.enqueueOutgoingText(messageId, conversationId, text)

    override suspend fun enqueueEphemeralText(messageId: String, conversationId: String, text: String, selection: MessageRetentionSelection): LocalChatMessage {
        require(!isGroupConversation(conversationId)) { "GROUP_DISAPPEARING_MESSAGES_UNAVAILABLE" }
        return direct.enqueueEphemeralText(messageId, conversationId, text, selection)
    }

    override suspend fun enqueueEphemeralAttachment(messageId: String, conversationId: String, attachment: SecureAttachment, selection: MessageRetentionSelection): LocalChatMessage {
        require(!isGroupConversation(conversationId)) { "GROUP_DISAPPEARING_MESSAGES_UNAVAILABLE" }
        return direct.enqueueEphemeralAttachment(messageId, conversationId, attachment, selection)
    }

    /**
     * Returns null for group conversations instead of throwing, unlike the two ephemeral enqueue
     * methods above.
     */
    override suspend fun outgoingEphemeralAttachment(conversationId: String, attachment: SecureAttachment) =
        if (isGroupConversation(conversationId)) null else direct.outgoingEphemeralAttachment(conversationId, attachment)

    /**
     * Status updates carry no conversation id, so the route is chosen by whether the group service
     * knows the message; any unknown id goes to the direct store.
     */
    override suspend fun updateOutgoingStatus(messageId: String, status: ChatMessageStatus, eventAtEpochMillis: Long) =
        if (groups.message(messageId) == null) direct.updateOutgoingStatus(messageId, status, eventAtEpochMillis)
        else groups.updateStatus(messageId, status, eventAtEpochMillis)

    override suspend fun markConversationRead(conversationId: String, readAtEpochMillis: Long) =
        if (isGroupConversation(conversationId)) groups.markRead(conversationId, readAtEpochMillis)
        else direct.markConversationRead(conversationId, readAtEpochMillis)

    /**
     * The group lookup runs first, and || skips the direct lookup when the group service already
     * has the message.
     */
    override suspend fun containsMessage(messageId: String): Boolean = groups.message(messageId) != null || direct.containsMessage(messageId)
    override suspend fun message(messageId: String): LocalChatMessage? = groups.message(messageId) ?: direct.message(messageId)
    override suspend fun outgoingMessageWithText(conversationId: String, text: String): LocalChatMessage? =
        if (isGroupConversation(conversationId)) groups.outgoingWithText(conversationId, text)
        else direct.outgoingMessageWithText(conversationId, text)

    override suspend fun referencedAttachmentFileIds(candidateFileIds: Set<String>): Set<String> =
        direct.referencedAttachmentFileIds(candidateFileIds) + groups.groupReferencedAttachmentFileIds(candidateFileIds)

    /**
     * distinct drops ids reported by both sources, keeping first occurrences with direct ids ahead
     * of group ids.
     */
    override suspend fun interruptedOutgoingMessageIds(): List<String> =
        (direct.interruptedOutgoingMessageIds() + groups.interruptedOutgoingIds()).distinct()

    /**
     * Incoming text is always committed to the direct store, with no group routing.
     */
    override suspend fun commitIncomingText(
        messageId: String,
        senderAccountId: String,
        senderDeviceId: Int,
        createdAtEpochMillis: Long,
        plaintext: ByteArray,
    ): LocalMessageCommitResult =
        direct.commitIncomingText(messageId, senderAccountId, senderDeviceId, createdAtEpochMillis, plaintext)

    override suspend fun searchMessages(conversationId: String, query: String, limit: Int): ChatSearchResult =
        if (isGroupConversation(conversationId)) groups.search(conversationId, query, limit)
        else direct.searchMessages(conversationId, query, limit)

    override suspend fun showMessageInHistory(conversationId: String, messageId: String): Boolean =
        if (isGroupConversation(conversationId)) groups.showMessage(conversationId, messageId)
        else direct.showMessageInHistory(conversationId, messageId)

    override suspend fun deleteUnreferencedMediaCache(
        fileId: String,
        delete: () -> Boolean,
    ): MediaCacheDeletion {
        // If the direct store cannot guard media, nothing is deleted and delete is never invoked.
        val guard = direct as? MediaCacheReferenceGuard ?: return MediaCacheDeletion.RETAINED
        var groupReference = false
        // Files still referenced by a group message are kept even if the direct store no longer uses them.
        val result = guard.deleteUnreferencedMediaCache(fileId) {
            // This runs only if the direct guard calls the callback; otherwise groupReference
            // stays false and the direct result is returned unchanged.
            groupReference = fileId in groups.groupReferencedAttachmentFileIds(setOf(fileId))
            if (groupReference) false else delete()
        }
        // A group reference overrides whatever the direct guard reported, because deletion was
        // refused inside the callback.
        return if (groupReference) MediaCacheDeletion.REFERENCED else result
    }
}
