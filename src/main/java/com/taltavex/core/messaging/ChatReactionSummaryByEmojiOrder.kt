/*
 * Sorts reaction summaries so their emojis follow the order they have in ChatReactionEmoji.values.
 */
package com.taltavex.core.messaging

private class ChatReactionSummaryByEmojiOrder :
    Comparator<ChatReactionSummary> {
    /**
     * Summaries sharing the same emoji compare as equal and return zero.
     */
    override fun compare(
        left: ChatReactionSummary,
        right: ChatReactionSummary,
    ): Int =
        compareValues(
            ChatReactionEmoji.values.indexOf(left.emoji),
            ChatReactionEmoji.values.indexOf(right.emoji),
        )
}
