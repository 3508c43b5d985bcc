package com.taltavex.app

import com.taltavex.core.messaging.groupIdFromConversation

internal suspend fun RavenRuntime.renameGroupInService(conversationId: String, title: String) {
    // Throws IllegalStateException when chatFeatures is null; the title is passed on unchanged.
    checkNotNull(chatFeatures).groups.rename(groupIdFromConversation(conversationId), title)
}
