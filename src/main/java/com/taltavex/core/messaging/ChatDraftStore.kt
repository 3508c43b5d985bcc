/*
 * Holds per-conversation composer text and reply targets in memory, charges their UTF-8 bytes to
 * shared ceilings, and allows one in-flight send per conversation. Every method locks the Shared
 * state, which handoff passes to a new store, so slots, counters and flows carry over while each
 * store keeps its own retired flag. A send runs beginSubmission and then finishSubmission, and
 * edits made in between bump the revision and keep the submitted bytes charged until the finish.
 */
package com.taltavex.core.messaging

import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-memory chat composer drafts with an aggregate memory ceiling. [handoff] transfers the live
 * drafts to a replacement owner and retires this one.
 */
class ChatDraftStore private constructor(private val shared: Shared) : AutoCloseable {
    /**
     * Set by handoff or close; a retired store rejects edits and hands out detached flows, while
     * the shared state stays with any successor.
     */
    private var retired = false

    constructor(maxTotalBytes: Int = MAX_TOTAL_DRAFT_BYTES) : this(Shared(maxTotalBytes.toLong())) {
        require(maxTotalBytes >= 0)
    }

    val retainedConversationIds: StateFlow<Set<String>>
        get() = shared.observedRetained

    private fun publishRetainedConversations() {
        // A conversation stays listed while it has text, a reply, a prepared or in-flight send, or
        // submitted bytes that are still charged.
        shared.retained.value = shared.slots.asSequence().filter { (_, slot) ->
            slot.state.value.isNotEmpty() || slot.pending != null || slot.inFlight != null ||
                slot.retainedClaimBytes > 0 || slot.reply.value != null
        }.map { it.key }.toSet()
    }

    fun observe(conversationId: String): StateFlow<String> = synchronized(shared) {
        require(conversationId.isNotBlank())
        if (retired) MutableStateFlow("").asStateFlow()
        else shared.slots.getOrPut(conversationId) { Slot() }.observed
    }

    fun submitting(conversationId: String): StateFlow<Boolean> = synchronized(shared) {
        require(conversationId.isNotBlank())
        if (retired) MutableStateFlow(false).asStateFlow()
        else shared.slots.getOrPut(conversationId) { Slot() }.busy.asStateFlow()
    }

    fun observeReply(conversationId: String): StateFlow<ChatReplyReference?> = synchronized(shared) {
        require(conversationId.isNotBlank())
        if (retired) MutableStateFlow(null).asStateFlow()
        else shared.slots.getOrPut(conversationId) { Slot() }.reply.asStateFlow()
    }

    fun selectReply(
        conversationId: String,
        reference: ChatReplyReference?
    ): ChatDraftUpdate = synchronized(shared) {
        require(conversationId.isNotBlank())
        if (retired) return ChatDraftUpdate.CLOSED
        val slot = shared.slots.getOrPut(conversationId) { Slot() }
        if (slot.reply.value == reference) return ChatDraftUpdate.UPDATED
        val newBytes = reference?.let {
            it.messageId.toByteArray(Charsets.UTF_8).size +
                it.authorAccountId.toByteArray(Charsets.UTF_8).size
        } ?: 0
        // While a send carrying a reply is in flight, the bytes of the replaced reply stay charged
        // once, until finishSubmission releases them.
        val retainedOldBytes = if (
            slot.inFlight?.replyReference != null && slot.retainedReplyBytes == 0
        ) slot.replyBytes else 0
        val nextReplyBytes = shared.replyBytes - slot.replyBytes + newBytes + retainedOldBytes
        if (nextReplyBytes > MAX_REPLY_BYTES) {
            return ChatDraftUpdate.DRAFT_BUDGET_FULL
        }
        shared.replyBytes = nextReplyBytes
        slot.retainedReplyBytes += retainedOldBytes
        slot.replyBytes = newBytes
        slot.reply.value = reference
        slot.revision += 1
        slot.pending = null
        publishRetainedConversations()
        ChatDraftUpdate.UPDATED
    }

    fun update(conversationId: String, text: String): ChatDraftUpdate = synchronized(shared) {
        require(conversationId.isNotBlank())
        if (retired) return ChatDraftUpdate.CLOSED
        val newBytes = text.toByteArray(Charsets.UTF_8).size
        if (newBytes > MAX_MESSAGE_BYTES) return ChatDraftUpdate.MESSAGE_TOO_LONG
        val previous = shared.slots[conversationId]
        // Only the first edit that differs from an in-flight send charges that send's trimmed text
        // bytes; later edits find retainedClaimBytes already set and add nothing.
        val retainedSubmittedBytes = previous?.inFlight?.takeIf {
            previous.retainedClaimBytes == 0 && previous.state.value != text
        }?.let { it.text.toByteArray(Charsets.UTF_8).size } ?: 0
        // Example: the total is 100, all from this slot, with 100 bytes in flight and new text of
        // 30 bytes, giving 100 - 100 + 30 + 100 = 130 to check against the budget.
        val nextTotal = shared.totalBytes - (previous?.bytes ?: 0) + newBytes + retainedSubmittedBytes
        if (nextTotal > shared.budget) return ChatDraftUpdate.DRAFT_BUDGET_FULL
        val slot = previous ?: Slot().also { shared.slots[conversationId] = it }
        if (slot.state.value != text) {
            slot.revision += 1
            slot.pending = null
        }
        shared.totalBytes = nextTotal
        slot.retainedClaimBytes += retainedSubmittedBytes
        slot.bytes = newBytes
        slot.state.value = text
        publishRetainedConversations()
        ChatDraftUpdate.UPDATED
    }

    /** Only one send per conversation may be prepared at a time. */
    fun beginSubmission(
        conversationId: String,
        retentionSelection: MessageRetentionSelection? = null
    ): ChatDraftSubmission? = synchronized(shared) {
        // Returns null for a retired store, an unknown conversation, a send already in flight or
        // blank text.
        if (retired) return null
        val slot = shared.slots[conversationId] ?: return null
        if (slot.inFlight != null || slot.state.value.isBlank()) return null
        // A pending submission left by a failed finish is reused as is, keeping its message id,
        // text and original retentionSelection.
        val submission = slot.pending ?: ChatDraftSubmission(
            owner = shared,
            conversationId = conversationId,
            messageId = UUID.randomUUID().toString(),
            text = slot.state.value.trim(),
            revision = slot.revision,
            retentionSelection = retentionSelection,
            replyReference = slot.reply.value
        )
        slot.pending = submission
        slot.inFlight = submission
        slot.busy.value = true
        publishRetainedConversations()
        submission
    }

    internal fun finishSubmission(
        attempt: ChatDraftSubmission,
        committed: Boolean
    ) = synchronized(shared) {
        // The identity check accepts submissions begun by any store that shares this state, so
        // sends survive handoff.
        require(attempt.owner === shared) { "Draft submission belongs to another profile" }
        val slot = shared.slots[attempt.conversationId] ?: return@synchronized
        // Stale or repeated finishes, and finishes after close has emptied the map, are ignored.
        if (slot.inFlight !== attempt) return@synchronized
        shared.totalBytes -= slot.retainedClaimBytes
        slot.retainedClaimBytes = 0
        shared.replyBytes -= slot.retainedReplyBytes
        slot.retainedReplyBytes = 0
        // A commit clears the draft only if no edit or reply change happened since
        // beginSubmission; otherwise the newer draft stays.
        if (committed && slot.revision == attempt.revision) {
            shared.totalBytes -= slot.bytes
            slot.bytes = 0
            slot.state.value = ""
            shared.replyBytes -= slot.replyBytes
            slot.replyBytes = 0
            slot.reply.value = null
            slot.revision += 1
        }
        // A failed send with an unchanged draft keeps pending, so the retry reuses the same
        // message id.
        if (committed || slot.revision != attempt.revision) slot.pending = null
        slot.inFlight = null
        slot.busy.value = false
        publishRetainedConversations()
    }

    fun handoff(): ChatDraftStore = synchronized(shared) {
        check(!retired) { "Draft owner already closed" }
        retired = true
        // The successor wraps the same Shared, so drafts, counters and flows that are already
        // being observed carry over.
        return ChatDraftStore(shared)
    }

    override fun close(): Unit = synchronized(shared) {
        // A store retired by handoff does not clear state that its successor now owns.
        if (retired) return
        retired = true
        // Clears every draft and releases the whole budget.
        shared.slots.values.forEach {
            it.state.value = ""
            it.busy.value = false
            it.reply.value = null
        }
        shared.slots.clear()
        shared.totalBytes = 0
        shared.replyBytes = 0
        publishRetainedConversations()
    }

    private class Shared(val budget: Long) {
        val slots = mutableMapOf<String, Slot>()
        var totalBytes = 0L
        var replyBytes = 0L
        val retained = MutableStateFlow<Set<String>>(emptySet())
        val observedRetained = retained.asStateFlow()
    }

    private class Slot {
        val state = MutableStateFlow("")
        val observed = state.asStateFlow()
        val busy = MutableStateFlow(false)
        val reply = MutableStateFlow<ChatReplyReference?>(null)
        /**
         * Bumped on each text or reply change and on commit; finishSubmission compares it with the
         * revision of the attempt.
         */
        var revision = 0L
        var bytes = 0
        /**
         * pending outlives a failed send so it can be retried; inFlight is set only between
         * beginSubmission and finishSubmission.
         */
        var pending: ChatDraftSubmission? = null
        var inFlight: ChatDraftSubmission? = null
        /**
         * Bytes of a superseded submitted text that stay charged to the shared total until the
         * send finishes.
         */
        var retainedClaimBytes = 0
        var replyBytes = 0
        var retainedReplyBytes = 0
    }

    private companion object {
        const val MAX_TOTAL_DRAFT_BYTES = 4 * 1024 * 1024
        const val MAX_REPLY_BYTES = 256 * 1024
        const val MAX_MESSAGE_BYTES = 64 * 1024
    }
}
