/*
 * Receives a peer account's verification and key-change events, each with its epoch-millisecond
 * event time.
 */
package com.taltavex.core.messaging

public interface VerificationChatStateSink {
    /**
     * Implementations decide what the returned Boolean means.
     */
    public suspend fun markPeerVerified(
        peerAccountId: String,
        eventAtEpochMillis: Long,
    ): Boolean

    /**
     * Carries the key-change reason along with the time.
     */
    public suspend fun markPeerKeyChanged(
        peerAccountId: String,
        reason: VerificationKeyChangeReason,
        eventAtEpochMillis: Long,
    ): Boolean
}
