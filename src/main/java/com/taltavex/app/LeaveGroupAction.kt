/*
 * Leaves the group's conversation and then dismisses the leave confirmation.
 */
package com.taltavex.app

import androidx.compose.runtime.MutableState
import com.taltavex.core.messaging.GroupChatSnapshot

internal suspend fun leaveGroupAction(
    runtime: RavenRuntime,
    group: GroupChatSnapshot,
    leaveConfirm: MutableState<Boolean>,
) {
    runtime.leaveGroup(group.conversationId)
    // If leaveGroup throws, this is skipped and the confirmation stays shown.
    leaveConfirm.value = false
}
