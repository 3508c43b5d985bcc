/*
 * Per-emoji reaction tally; construction fails unless the emoji is allowed and the count is 1 to
 * 64.
 */
package com.taltavex.core.messaging

data class ChatReactionSummary(
    val emoji: String,
    val count: Int,
    val reactedByMe: Boolean
) {
    init {
        require(ChatReactionEmoji.isAllowed(emoji) && count in 1..64)
    }
}
