/*
 * Describes one prepared send of a conversation draft, tied to the state that created it.
 */
package com.taltavex.core.messaging

class ChatDraftSubmission internal constructor(
    internal val owner: Any,
    val conversationId: String,
    val messageId: String,
    val text: String,
    internal val revision: Long,
    val retentionSelection: MessageRetentionSelection? = null,
    val replyReference: ChatReplyReference? = null
)
