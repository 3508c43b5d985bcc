package com.taltavex.core.messaging

private class GroupChatDrainIds(
    private val service: GroupChatService,
    private val frame: GroupChatFrame,
) : suspend () -> List<String> {
    /**
     * Queue ids of every ciphertext stored under this operation id.
     */
    override suspend operator fun invoke(): List<String> =
        service.outbox
            .ciphertextsForMessage(frame.operationId.toString())
            .map { it.queueId }
}
