/*
 * Decorates an AtomicIncomingMessageStore so every decryptAndCommit runs inside
 * serializer.serialized, while both contains lookups go to the delegate unserialized.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.EncryptedDeviceEnvelope
import com.taltavex.core.protocol.MessageDecryptionResult

/** Serializes decrypt-and-commit and runs identity-change cleanup inside the same serialized section. */
class SerializedAtomicIncomingMessageStore(
    private val delegate: AtomicIncomingMessageStore,
    private val serializer: MessagingProtocolSerializer,
    private val identityChanged: suspend (String) -> Unit,
) : AtomicIncomingMessageStore {
    override suspend fun contains(messageId: String): Boolean =
        delegate.contains(messageId)

    override suspend fun contains(envelope: EncryptedDeviceEnvelope): Boolean =
        delegate.contains(envelope)

    override suspend fun decryptAndCommit(
        envelope: EncryptedDeviceEnvelope,
    ): IncomingMessageCommitResult = serializer.serialized {
        val result = delegate.decryptAndCommit(envelope)
        // Only a SecurityRejected result whose decryption is IdentityChanged triggers the
        // callback; other rejections and successes pass through unchanged.
        if (
            result is IncomingMessageCommitResult.SecurityRejected &&
            result.decryption == MessageDecryptionResult.IdentityChanged
        ) {
            // Awaited inside the serialized block, so the cleanup completes before the result is
            // returned.
            identityChanged(envelope.sender.accountId.value)
        }
        result
    }
}
