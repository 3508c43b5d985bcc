package com.taltavex.core.messaging

private class ActivateBlock(
    private val service: DirectChatSocialService,
) {
    fun invoke() {
        check(!service.closed)
        // Recovery and expiry run once, atomically, before marking active; repeat calls only
        // publish.
        if (!service.active) {
            service.store.backend.transaction {
                service.outbox.queue().recoverInterrupted(service.now())
                service.expire()
            }
            service.active = true
        }
        service.publishChanges()
    }
}
