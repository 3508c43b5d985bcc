/*
 * Orders conversation summaries from newest to oldest by last message time.
 */
package com.taltavex.core.messaging

private class ConversationSummaryByRecency :
    Comparator<ConversationSummary> {
    /**
     * Right is compared before left, so larger timestamps sort first.
     */
    override fun compare(
        left: ConversationSummary,
        right: ConversationSummary,
    ): Int = compareValues(
        right.lastMessageAtEpochMillis,
        left.lastMessageAtEpochMillis,
    )
}
