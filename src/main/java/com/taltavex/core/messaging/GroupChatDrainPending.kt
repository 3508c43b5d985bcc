package com.taltavex.core.messaging

private class GroupChatDrainPending(
    private val service: GroupChatService,
) : suspend () -> List<GroupChatIntent> {
    /**
     * At most 64 lease-expired intents are returned per call.
     */
    override suspend operator fun invoke(): List<GroupChatIntent> =
        service.store
            .intents(leaseExpired = true)
            .take(64)
}
