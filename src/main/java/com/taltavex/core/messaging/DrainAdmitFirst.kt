package com.taltavex.core.messaging

private class DrainAdmitFirst(
        private val service: DirectChatSocialService,
        private val item: PendingSocialOperation,
) {
    /**
     * Returns service.admit for the item, evaluated inside one store transaction.
     */
    fun invoke(): Boolean = service.store.backend.transaction { service.admit(item) }
}
