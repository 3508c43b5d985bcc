package com.taltavex.core.messaging

private class DrainIds(
        private val service: DirectChatSocialService,
        private val item: PendingSocialOperation
) {

    fun invoke(): List<String> {
        // One queue id per ciphertext of the operation; empty when none exist.
        return service.outbox.ciphertextsForMessage(item.id.toString()).map { it.queueId }
    }
}
