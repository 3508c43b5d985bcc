/*
 * A page of matching local messages; hasMore flags further results, and toString shows only the
 * count.
 */
package com.taltavex.core.messaging

data class ChatSearchResult(
    val matches: List<LocalChatMessage>,
    val hasMore: Boolean = false,
) {
    override fun toString(): String = "ChatSearchResult(count=${matches.size}, hasMore=$hasMore)"
}
