package com.taltavex.app

import com.taltavex.core.messaging.groupIdFromConversation
import com.taltavex.core.protocol.MessagingDeviceAddress

/**
 * Throws IllegalStateException when chatFeatures is null; the conversation id is mapped to a group
 * id.
 */
internal suspend fun RavenRuntime.removeGroupMemberFromGroup(conversationId: String, address: MessagingDeviceAddress) {
    checkNotNull(chatFeatures).groups.removeMember(groupIdFromConversation(conversationId), address)
}
