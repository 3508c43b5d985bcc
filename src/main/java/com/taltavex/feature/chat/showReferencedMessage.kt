/*
 * Jumps to the message a reply points at, setting the search target only when the repository
 * reports it found that message in history.
 */
package com.taltavex.feature.chat

import androidx.compose.runtime.MutableState

import com.taltavex.core.messaging.ChatReplyReference
import com.taltavex.core.messaging.LocalChatRepository

internal suspend fun showReferencedMessage(repository: LocalChatRepository, conversationId: String, reference: ChatReplyReference, searchTarget: MutableState<String>) {
    val found = repository.showMessageInHistory(conversationId, reference.messageId)
    if (found) searchTarget.value = reference.messageId
}
