/*
 * Implements the incoming-message store by delegating lookups and decrypt-and-commit to the
 * repository, passing the inbox and optional control receiver through. When a local address is
 * set, envelopes meant for any other device are screened out first: envelope lookups report
 * absent, and commits return a WrongRecipient security rejection without reaching the repository.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.EncryptedDeviceEnvelope
import com.taltavex.core.protocol.MessageDecryptionResult
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.TransactionalE2eeInbox

class RepositoryAtomicIncomingMessageStore(
    private val repository: DefaultLocalChatRepository,
    private val inbox: TransactionalE2eeInbox,
    private val controls: IncomingContentControlReceiver? = null,
    private val localAddress: MessagingDeviceAddress? = null,
) : AtomicIncomingMessageStore {
    override suspend fun contains(messageId: String) = repository.containsMessage(messageId)

    override suspend fun contains(envelope: EncryptedDeviceEnvelope): Boolean {
        val destination = localAddress
        // A null local address turns this check off, so every envelope goes to the repository.
        if (destination != null && envelope.recipient != destination) return false
        return repository.containsEnvelope(envelope)
    }

    override suspend fun decryptAndCommit(
        envelope: EncryptedDeviceEnvelope,
    ): IncomingMessageCommitResult {
        val destination = localAddress
        if (destination != null && envelope.recipient != destination) {
            return IncomingMessageCommitResult.SecurityRejected(MessageDecryptionResult.WrongRecipient)
        }
        return repository.decryptAndCommitIncoming(envelope, inbox, controls)
    }
}
