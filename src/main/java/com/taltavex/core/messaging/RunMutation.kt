package com.taltavex.core.messaging

internal suspend fun <T> DirectChatSocialService.runMutation(block: () -> T): T {
    requireActive()
    // If block throws, nothing is published and no work is signalled.
    val value = store.backend.transaction(block)
    publishChanges()
    runCatching { onWorkAvailable() }
    return value
}
