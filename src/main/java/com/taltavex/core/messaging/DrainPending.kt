package com.taltavex.core.messaging

private class DrainPending(
        private val service: DirectChatSocialService
) {

    /**
     * Caps one drain pass at the first 24 pending operations.
     */
    fun invoke(): List<PendingSocialOperation> = service.store.pending().take(24)
}
