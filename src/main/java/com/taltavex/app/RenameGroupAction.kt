/*
 * Renames the group's conversation to the trimmed draft title and then closes the rename dialog.
 */
package com.taltavex.app

import androidx.compose.runtime.MutableState
import com.taltavex.core.messaging.GroupChatSnapshot

internal suspend fun renameGroupAction(
    runtime: RavenRuntime,
    group: GroupChatSnapshot,
    renameTitle: MutableState<String>,
    renameOpen: MutableState<Boolean>,
) {
    runtime.renameGroup(group.conversationId, renameTitle.value.trim())
    // renameTitle is left unchanged; the dialog closes only if renameGroup returns without
    // throwing.
    renameOpen.value = false
}
