package com.taltavex.core.messaging

/**
 * Adapts deliverPrepared to a suspend (String) -> OutgoingMessageResult function value.
 */
internal class DeliverPreparedReference(
    private val receiver: SecureOutgoingMessageCoordinator,
) : suspend (String) -> OutgoingMessageResult {
    override suspend fun invoke(messageId: String): OutgoingMessageResult =
        receiver.deliverPrepared(messageId)
}
