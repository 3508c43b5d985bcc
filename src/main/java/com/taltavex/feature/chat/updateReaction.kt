/*
 * Changes or clears a message's reaction through the supplied function, showing a non-critical
 * notice if that call fails.
 */
package com.taltavex.feature.chat

import androidx.compose.runtime.MutableState

import com.taltavex.core.messaging.LocalChatMessage

import java.util.concurrent.CancellationException

internal suspend fun updateReaction(change: suspend (String, String, String?) -> Unit, conversationId: String, message: LocalChatMessage, emoji: String?, notice: MutableState<String?>, noticeCritical: MutableState<Boolean>) {
    try {
        change(conversationId, message.id, emoji)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops without showing an error notice.
        throw e
    } catch (_: Exception) {
        notice.value = "Не вдалося змінити реакцію / Could not update reaction"
        // A reaction failure is flagged as non-critical.
        noticeCritical.value = false
    }
}
