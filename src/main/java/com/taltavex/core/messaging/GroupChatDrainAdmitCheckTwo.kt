package com.taltavex.core.messaging

/**
 * Same admit check; the clock is read inside the transaction on every call.
 */
private class GroupChatDrainAdmitCheckTwo(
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
