/*
 * Binds one message to a reaction-change callback, so callers supply only the emoji. A null emoji
 * is passed through unchanged.
 */
package com.taltavex.feature.chat

import com.taltavex.core.messaging.LocalChatMessage

internal class ChatScreenEmojiReaction(
    private val change: (LocalChatMessage, String?) -> Unit,
    private val message: LocalChatMessage
) : Function1<String?, Unit> {
    override fun invoke(emoji: String?) {
        change(message, emoji)
    }
}
