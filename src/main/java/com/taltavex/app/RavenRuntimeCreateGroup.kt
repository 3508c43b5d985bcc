package com.taltavex.app

import com.taltavex.core.messaging.groupConversationId

/**
 * Throws IllegalStateException when chatFeatures is null; otherwise returns the created group's
 * conversation id.
 */
internal suspend fun RavenRuntime.createGroup(title: String): String =
    checkNotNull(chatFeatures).groups.create(title).groupConversationId()
