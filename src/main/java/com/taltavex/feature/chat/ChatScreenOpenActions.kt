/*
 * Stores this message's id in the shared actionsFor state. Calling it for another message replaces
 * the previously stored id.
 */
package com.taltavex.feature.chat

import androidx.compose.runtime.MutableState
import com.taltavex.core.messaging.LocalChatMessage

internal class ChatScreenOpenActions(
    private val message: LocalChatMessage,
    private val actionsFor: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        actionsFor.value = message.id
    }
}
