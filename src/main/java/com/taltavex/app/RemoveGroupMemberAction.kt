/*
 * Removes the target device address from the group's conversation, then clears the selected
 * removal.
 */
package com.taltavex.app

import androidx.compose.runtime.MutableState
import com.taltavex.core.messaging.GroupChatSnapshot
import com.taltavex.core.protocol.MessagingDeviceAddress

internal suspend fun removeGroupMemberAction(
    runtime: RavenRuntime,
    group: GroupChatSnapshot,
    target: MessagingDeviceAddress,
    remove: MutableState<MessagingDeviceAddress?>,
) {
    runtime.removeGroupMember(group.conversationId, target)
    // Clearing to null drops the pending selection only after the runtime call succeeds, so a
    // failure keeps the selection.
    remove.value = null
}
