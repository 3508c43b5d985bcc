/*
 * Orders conversation summaries from the most recent last message to the oldest.
 */
package com.taltavex.core.messaging

internal class SummaryRecencyComparator : Comparator<ConversationSummary> {
    override fun compare(a: ConversationSummary, b: ConversationSummary): Int {
        // The arguments are swapped to give descending order, so a summary at 200 ms sorts before
        // one at 100 ms.
        return compareValues(b.lastMessageAtEpochMillis, a.lastMessageAtEpochMillis)
    }
}
