package com.taltavex.app

import com.taltavex.core.messaging.groupIdFromConversation

internal suspend fun RavenRuntime.inviteGroupMemberBlock(accountId: String, conversationId: String) {
    if (!networkReady) error("GROUP_NETWORK_UNAVAILABLE")
    val groups = checkNotNull(chatFeatures).groups
    // Trims, then strips one leading "@": " @@x " becomes "@x".
    val recipient = groups.prepareInvitee(accountId.trim().removePrefix("@"))
    // Checked after preparation, right before inviting.
    operations.requireOpen()
    groups.invite(groupIdFromConversation(conversationId), recipient)
}
