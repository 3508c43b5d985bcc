/*
 * Invites the trimmed account text into the group's conversation, then closes the invite dialog
 * and clears its input.
 */
package com.taltavex.app

import androidx.compose.runtime.MutableState
import com.taltavex.core.messaging.GroupChatSnapshot

internal suspend fun inviteMemberAction(
    runtime: RavenRuntime,
    group: GroupChatSnapshot,
    inviteAccount: MutableState<String>,
    inviteOpen: MutableState<Boolean>,
) {
    runtime.inviteGroupMember(group.conversationId, inviteAccount.value.trim())
    // These resets run only after the runtime call returns, so an exception leaves the dialog open
    // with the typed account.
    inviteOpen.value = false
    inviteAccount.value = ""
}
