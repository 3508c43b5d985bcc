/*
 * Runs a chat read for whichever ChatReadAction the caller picks, forwarding the repository,
 * conversation id, read actions and state holders to performRead unchanged.
 */
package com.taltavex.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.taltavex.core.messaging.LocalChatRepository

internal suspend fun readChatWithAction(action: ChatReadAction, repository: LocalChatRepository, conversationId: String, readActions: ChatReadActions, searchVisible: State<Boolean>, currentlyCovered: State<Boolean>, latestWindowReadConfirmed: MutableState<Boolean>) {
    // The action is a parameter here, unlike loadOlderMessages and showLatestMessages, so this one
    // entry point can issue any action.
    performRead(
        repository = repository,
        conversationId = conversationId,
        readActions = readActions,
        searchVisible = searchVisible,
        currentlyCovered = currentlyCovered,
        latestWindowReadConfirmed = latestWindowReadConfirmed,
        action = action,
    )
}
