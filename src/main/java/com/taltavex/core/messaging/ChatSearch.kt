/*
 * Optional message search hooks whose defaults signal no support: searchMessages throws
 * UnsupportedOperationException and showMessageInHistory returns false.
 */
package com.taltavex.core.messaging

/** Optional message search capability; unsupported unless overridden. */
interface ChatSearch {
    suspend fun searchMessages(
        conversationId: String,
        query: String,
        limit: Int = 50,
    ): ChatSearchResult = throw UnsupportedOperationException("Local message search unavailable")

    suspend fun showMessageInHistory(conversationId: String, messageId: String): Boolean = false
}
