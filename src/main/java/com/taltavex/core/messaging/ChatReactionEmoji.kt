/*
 * Fixed, unmodifiable set of six reaction emoji; isAllowed tests exact string membership.
 */
package com.taltavex.core.messaging

import java.util.Collections

object ChatReactionEmoji {
    val values: List<String> = Collections.unmodifiableList(listOf("👍", "❤️", "😂", "😮", "😢", "🔥"))

    fun isAllowed(emoji: String): Boolean = emoji in values
}
