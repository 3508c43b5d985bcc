package com.taltavex.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.taltavex.core.messaging.LocalChatRepository

/**
 * Runs one read action of the chat through readActions, so an action never runs twice at once and
 * a failure is recorded there. MARK_READ does nothing while the search dialog is open or the chat
 * is covered, since the user cannot see the messages then; once it marks the conversation read,
 * latestWindowReadConfirmed turns true. SHOW_LATEST clears that flag before the latest window is
 * shown again, so the newly shown messages still need their own MARK_READ.
 */
internal suspend fun performRead(
    repository: LocalChatRepository,
    conversationId: String,
    readActions: ChatReadActions,
    searchVisible: State<Boolean>,
    currentlyCovered: State<Boolean>,
    latestWindowReadConfirmed: MutableState<Boolean>,
    action: ChatReadAction,
) {
    if (action == ChatReadAction.MARK_READ && (searchVisible.value || currentlyCovered.value)) return
    readActions.perform(action) {
        when (action) {
            ChatReadAction.MARK_READ -> {
                repository.markConversationRead(conversationId)
                latestWindowReadConfirmed.value = true
            }
            ChatReadAction.LOAD_OLDER -> repository.loadOlderMessages(conversationId)
            ChatReadAction.SHOW_LATEST -> {
                latestWindowReadConfirmed.value = false
                repository.showLatestMessages(conversationId)
            }
        }
        true
    }
}
