/*
 * Shows the newest part of the conversation by passing every input unchanged to performRead, with
 * the action fixed to ChatReadAction.SHOW_LATEST.
 */
package com.taltavex.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.taltavex.core.messaging.LocalChatRepository

internal suspend fun showLatestMessages(repository: LocalChatRepository, conversationId: String, readActions: ChatReadActions, searchVisible: State<Boolean>, currentlyCovered: State<Boolean>, latestWindowReadConfirmed: MutableState<Boolean>) {
    // The State and MutableState holders are passed themselves, not their current values, so
    // performRead works on the same state the caller observes.
    performRead(
        repository = repository,
        conversationId = conversationId,
        readActions = readActions,
        searchVisible = searchVisible,
        currentlyCovered = currentlyCovered,
        latestWindowReadConfirmed = latestWindowReadConfirmed,
        action = ChatReadAction.SHOW_LATEST,
    )
}
