/*
 * Defines a store that decrypts an inbound envelope and commits it, and checks by message id
 * whether one is already stored.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.EncryptedDeviceEnvelope

/**
 * Decrypts and commits one inbound message.
 */
interface AtomicIncomingMessageStore {
    /**
     * Delegates to the id overload, so implementations supply only the id lookup.
     */
    suspend fun contains(envelope: EncryptedDeviceEnvelope): Boolean =
        contains(envelope.messageId)

    suspend fun contains(messageId: String): Boolean

    suspend fun decryptAndCommit(
        envelope: EncryptedDeviceEnvelope,
    ): IncomingMessageCommitResult
}
