package com.taltavex.core.messaging

/**
 * Admit check run inside a store transaction with a fresh clock reading.
 */
private class GroupChatDrainAdmitCheckOne(
    private val service: GroupChatService,
    private val frame: GroupChatFrame,
) : suspend () -> Boolean {
    override suspend operator fun invoke(): Boolean =
        service.store.backend.transaction {
            service.admitSend(
                frame = frame,
                nowEpochMillis = service.now(),
            )
        }
}
