/*
 * Quoted reply preview capped at 240 characters; toString hides the reference and the text.
 */
package com.taltavex.core.messaging

data class ChatReplyPreview(
    val reference: ChatReplyReference,
    val text: String,
    val kind: ChatReplyPreviewKind
) {
    init {
        require(text.length <= 240)
    }

    override fun toString(): String = "ChatReplyPreview([REDACTED], kind=$kind)"
}
