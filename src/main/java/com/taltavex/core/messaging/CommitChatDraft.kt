/*
 * Durably enqueues a draft as a reply, plain or ephemeral text, then closes its submission as
 * committed, or as not committed on any failure.
 */
package com.taltavex.core.messaging

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * NonCancellable keeps caller cancellation from interrupting the enqueue or skipping
 * finishSubmission.
 */
internal suspend fun commitChatDraft(
    drafts: ChatDraftStore,
    attempt: ChatDraftSubmission,
    sender: DurableOutgoingTextSender
): String = withContext(NonCancellable) {
    try {
        // A reply cannot also be ephemeral; this error reaches the catch, so the draft finishes
        // uncommitted.
        if (attempt.replyReference != null && attempt.retentionSelection != null) {
            error("EPHEMERAL_REPLY_UNAVAILABLE")
        }
        val local = when {
            attempt.replyReference != null -> sender.enqueueReplyText(
                attempt.messageId,
                attempt.conversationId,
                attempt.text,
                attempt.replyReference
            )
            attempt.retentionSelection == null -> sender.enqueueText(
                attempt.messageId,
                attempt.conversationId,
                attempt.text
            )
            else -> sender.enqueueEphemeralText(
                attempt.messageId,
                attempt.conversationId,
                attempt.text,
                attempt.retentionSelection
            )
        }
        // A sender that changes the id fails here and is reported uncommitted.
        check(local.id == attempt.messageId) { "Durable enqueue changed the message id" }
        drafts.finishSubmission(attempt, committed = true)
        local.id
    } catch (error: Throwable) {
        drafts.finishSubmission(attempt, committed = false)
        throw error
    }
}
