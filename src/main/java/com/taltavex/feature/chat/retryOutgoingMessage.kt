/*
 * Retries one outgoing message through the supplied function and reports the outcome as a
 * bilingual notice.
 */
package com.taltavex.feature.chat

import androidx.compose.runtime.MutableState

import com.taltavex.core.messaging.OutgoingMessageResult

import java.util.concurrent.CancellationException

internal suspend fun retryOutgoingMessage(retry: suspend (String) -> OutgoingMessageResult?, messageId: String, notice: MutableState<String?>) {
    try {
        val result = retry(messageId)
        // Only ServerAccepted clears the notice; any other result, null included, shows the
        // pending message.
        notice.value =
            if (result is OutgoingMessageResult.ServerAccepted) null
            else "Повідомлення очікує повторення / Message pending retry"
    } catch (e: CancellationException) {
        // Rethrown so cancellation stops the coroutine instead of showing a send failure.
        throw e
    } catch (_: Exception) {
        notice.value = "Не вдалося надіслати / Send failed"
    }
}
