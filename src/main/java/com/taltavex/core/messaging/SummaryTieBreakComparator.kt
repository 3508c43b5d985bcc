/*
 * Wraps another summary comparator and settles its ties by conversation id, so that equal-ranked
 * summaries come out in a fixed order.
 */
package com.taltavex.core.messaging

internal class SummaryTieBreakComparator(
    private val previous: Comparator<ConversationSummary>,
) : Comparator<ConversationSummary> {
    override fun compare(a: ConversationSummary, b: ConversationSummary): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // Ties fall back to ascending string order of conversationId, so "a1" comes before
            // "b2"; a result of zero remains only when the ids are equal.
            compareValues(a.conversationId, b.conversationId)
        }
    }
}
