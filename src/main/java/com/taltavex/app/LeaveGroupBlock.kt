package com.taltavex.app

import com.taltavex.core.messaging.groupIdFromConversation

internal suspend fun RavenRuntime.leaveGroupBlock(conversationId: String) {
    // Throws if chatFeatures is null. No network or open check here.
    checkNotNull(chatFeatures).groups.leave(groupIdFromConversation(conversationId))
}
