package com.taltavex.core.messaging

internal suspend fun DirectChatSocialService.refresh() {
    requireActive()
    // Expiry runs in one transaction; changes are published only afterwards.
    store.backend.transaction { expire() }
    publishChanges()
}
