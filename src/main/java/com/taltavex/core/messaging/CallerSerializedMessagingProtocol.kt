package com.taltavex.core.messaging

/**
 * Runs the block directly; serialization is left to the caller.
 */
object CallerSerializedMessagingProtocol : MessagingProtocolSerializer {
    /**
     * Callers must keep blocks from running concurrently themselves.
     */
    override suspend fun <T> serialized(block: suspend () -> T): T = block()
}
