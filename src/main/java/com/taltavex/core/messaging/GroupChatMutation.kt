package com.taltavex.core.messaging

private class GroupChatMutation<T>(
    private val requireActive: Boolean,
    private val service: GroupChatService,
    private val block: () -> T,
) : suspend () -> T {
    override suspend operator fun invoke(): T {
        if (requireActive) {
            service.assertActive()
        } else {
            check(!service.closed)
        }
        // A throw here skips both publish and onCommitted below.
        val result = service.store.backend.transaction(block)
        service.publish()
        service.onCommitted()
        return result
    }
}
