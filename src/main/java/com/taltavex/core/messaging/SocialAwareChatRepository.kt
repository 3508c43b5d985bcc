/*
 * Wraps a LocalChatRepository and overlays reply and reaction metadata from a
 * DirectChatSocialService onto the messages it returns, forwarding every other call unchanged.
 * Each conversation id gets one cached StateFlow. Its value starts as the delegate's current
 * snapshot and is re-projected by a background collector whenever the delegate's snapshot or the
 * social revisions change. All collectors run under one SupervisorJob, so close or stopAndJoin
 * stops them together. After closing, enrichment is skipped and flow values stop changing.
 */
package com.taltavex.core.messaging

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

class SocialAwareChatRepository(
    private val delegate: LocalChatRepository,
    private val social: DirectChatSocialService,
    scope: CoroutineScope,
) : LocalChatRepository, MediaCacheReferenceGuard, AutoCloseable {
    /**
     * Volatile so that collectors and enrich calls on other threads see a close at once. When set,
     * new collectors are not launched and pending projections are not written.
     */
    @Volatile private var closed = false
    /**
     * A child of the caller's Job, so cancelling the outer scope also stops these collectors.
     * Cancelling this job leaves the outer scope running. As a SupervisorJob, one failed collector
     * does not cancel the others.
     */
    private val job = SupervisorJob(scope.coroutineContext[Job])
    private val work = CoroutineScope(scope.coroutineContext + job)
    /**
     * Holds one flow per conversation id. Entries are never removed, so repeated calls with the
     * same id share one collector.
     */
    private val flows = ConcurrentHashMap<String, StateFlow<ConversationSnapshot>>()

    override fun observeConversation(conversationId: String): StateFlow<ConversationSnapshot> {
        require(conversationId.isNotBlank())
        // computeIfAbsent runs the block at most once per id. That keeps two callers from
        // launching duplicate collectors for the same conversation.
        return flows.computeIfAbsent(conversationId) { id ->
            val source = delegate.observeConversation(id)
            // Seeded with the unprojected current snapshot. combine emits only after both inputs
            // have emitted once, so this value shows until then. After close, a newly created flow
            // keeps this value forever.
            val state = MutableStateFlow(source.value)
            // Re-project the snapshot whenever the conversation or the social metadata changes.
            if (!closed) work.launch {
                // The social revision value is ignored; it only triggers a rerun. collectLatest
                // cancels an unfinished projection when a newer snapshot or revision arrives, so
                // only the newest result is written.
                combine(source, social.revisions) { snapshot, _ -> snapshot }.collectLatest { snapshot ->
                    val next = try { project(snapshot) } catch (error: CancellationException) { throw error } catch (_: Exception) { snapshot }
                    if (!closed) state.value = next
                }
            }
            state.asStateFlow()
        }
    }

    /**
     * single() holds because enrich returns a list the same size as its input.
     */
    override suspend fun message(messageId: String): LocalChatMessage? =
        delegate.message(messageId)?.let { enrich(listOf(it)).single() }

    override suspend fun searchMessages(conversationId: String, query: String, limit: Int): ChatSearchResult {
        val result = delegate.searchMessages(conversationId, query, limit)
        return result.copy(matches = enrich(result.matches))
    }

    override suspend fun outgoingMessageWithText(conversationId: String, text: String): LocalChatMessage? =
        delegate.outgoingMessageWithText(conversationId, text)?.let { enrich(listOf(it)).single() }

    /**
     * Returned as the delegate gives it, without enrichment.
     */
    override suspend fun outgoingEphemeralAttachment(conversationId: String, attachment: SecureAttachment): LocalChatMessage? =
        delegate.outgoingEphemeralAttachment(conversationId, attachment)

    private suspend fun project(snapshot: ConversationSnapshot): ConversationSnapshot {
        // Group conversations pass through untouched; only other kinds are enriched.
        if (snapshot.conversation?.kind == ConversationKind.GROUP) return snapshot
        return snapshot.copy(messages = enrich(snapshot.messages))
    }

    // Overlays reply and reaction metadata from the social service onto the messages.
    private suspend fun enrich(messages: List<LocalChatMessage>): List<LocalChatMessage> {
        // The empty check skips the social call when nothing needs looking up.
        if (messages.isEmpty() || closed) return messages
        // One metadata lookup covers the whole batch, keyed by message id.
        val decorations = social.metadataFor(messages)
        // A message with no entry is kept as is. One with an entry has its reply and reactions
        // replaced outright, not merged.
        return messages.map { val meta = decorations[it.id]; if (meta == null) it else it.copy(reply = meta.reply, reactions = meta.reactions) }
    }

    override suspend fun deleteUnreferencedMediaCache(fileId: String, delete: () -> Boolean): MediaCacheDeletion =
        (delegate as? MediaCacheReferenceGuard)?.deleteUnreferencedMediaCache(fileId, delete) ?: MediaCacheDeletion.RETAINED

    override fun close() {
        // Returns without waiting; collectors may still be finishing. Use stopAndJoin to wait for
        // them.
        closed = true
        job.cancel()
    }

    suspend fun stopAndJoin() {
        closed = true
        // Suspends until every collector under the job has completed.
        job.cancelAndJoin()
    }

    /**
     * Incoming text is committed by the delegate alone, with no enrichment.
     */
    override suspend fun commitIncomingText(
        messageId: String,
        senderAccountId: String,
        senderDeviceId: Int,
        createdAtEpochMillis: Long,
        plaintext: ByteArray
    ): LocalMessageCommitResult {
        return delegate.commitIncomingText(
            messageId,
            senderAccountId,
            senderDeviceId,
            createdAtEpochMillis,
            plaintext
        )
    }

    override suspend fun containsMessage(messageId: String): Boolean {
        return delegate.containsMessage(messageId)
    }

    override suspend fun enqueueEphemeralAttachment(
        messageId: String,
        conversationId: String,
        attachment: SecureAttachment,
        selection: MessageRetentionSelection
    ): LocalChatMessage {
        return delegate.enqueueEphemeralAttachment(
            messageId,
            conversationId,
            attachment,
            selection
        )
    }

    override suspend fun enqueueEphemeralText(
        messageId: String,
        conversationId: String,
        text: String,
        selection: MessageRetentionSelection
    ): LocalChatMessage {
        return delegate.enqueueEphemeralText(messageId, conversationId, text, selection)
    }

    override suspend fun enqueueOutgoingText(
        messageId: String,
        conversationId: String,
        text: String
    ): LocalChatMessage {
        return delegate.enqueueOutgoingText(messageId, conversationId, text)
    }

    override suspend fun enqueueOutgoingText(conversationId: String, text: String): LocalChatMessage {
        return delegate.enqueueOutgoingText(conversationId, text)
    }

    override suspend fun ensureDirectConversation(
        conversationId: String,
        peerAccountId: String,
        peerDisplayName: String,
        verificationState: ChatVerificationState
    ): LocalConversation {
        return delegate.ensureDirectConversation(
            conversationId,
            peerAccountId,
            peerDisplayName,
            verificationState
        )
    }

    /**
     * Read from the delegate on each access; summaries are not enriched.
     */
    override val conversations: StateFlow<List<ConversationSummary>>
        get() = delegate.conversations

    override suspend fun initialize() {
        return delegate.initialize()
    }

    override suspend fun interruptedOutgoingMessageIds(): List<String> {
        return delegate.interruptedOutgoingMessageIds()
    }

    override suspend fun loadOlderMessages(conversationId: String) {
        return delegate.loadOlderMessages(conversationId)
    }

    override suspend fun markConversationRead(conversationId: String, readAtEpochMillis: Long) {
        return delegate.markConversationRead(conversationId, readAtEpochMillis)
    }

    override suspend fun referencedAttachmentFileIds(candidateFileIds: Set<String>): Set<String> {
        return delegate.referencedAttachmentFileIds(candidateFileIds)
    }

    override suspend fun showLatestMessages(conversationId: String) {
        return delegate.showLatestMessages(conversationId)
    }

    override suspend fun showMessageInHistory(conversationId: String, messageId: String): Boolean {
        return delegate.showMessageInHistory(conversationId, messageId)
    }

    /**
     * The updated message comes back from the delegate without social metadata.
     */
    override suspend fun updateOutgoingStatus(
        messageId: String,
        status: ChatMessageStatus,
        eventAtEpochMillis: Long
    ): LocalChatMessage {
        return delegate.updateOutgoingStatus(messageId, status, eventAtEpochMillis)
    }
}
