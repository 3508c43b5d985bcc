package com.taltavex.core.messaging

import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

internal suspend fun GroupChatService.searchGroupChatWindow(
    limit: Int,
    query: String,
    conversationId: String,
): ChatSearchResult {
    // Rejects a limit outside 1..100 or a query over 128 chars; a blank query returns nothing
    // without reading the store.
    require(limit in 1..100 && query.length <= 128); val needle = query.trim()
    if (needle.isEmpty()) return ChatSearchResult(emptyList())
    val groupId = groupIdFromConversation(conversationId); val out = mutableListOf<LocalChatMessage>()
    var end = store.count(groupId)
    // Page backwards from the newest message; one extra match tells whether more results exist.
    while (end > 0L && out.size <= limit) {
        coroutineContext.ensureActive()
        val page = store.window(groupId, end, 100)
        for (message in page.asReversed()) {
            // Messages with the media prefix are never matched.
            if (!message.text.startsWith("raven-media-v1:") &&
                message.text.contains(needle, ignoreCase = true)
            ) {
                out += project(message); if (out.size > limit) break
            }
        }
        // The next window ends before this page's oldest message; an empty page ends the loop.
        end = page.firstOrNull()?.position?.minus(1L) ?: 0L
    }
    return ChatSearchResult(out.take(limit), out.size > limit)
}
