/*
 * Adapts LocalChatRepository to the decrypted-message store. Existence checks pass straight
 * through, and commits split the sender address into its account id value and device id before
 * storing the plaintext.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.MessagingDeviceAddress

class RepositoryDecryptedMessageStore(private val repository: LocalChatRepository) :
    LocalDecryptedMessageStore {
    override suspend fun contains(messageId: String) = repository.containsMessage(messageId)

    override suspend fun commit(
        messageId: String,
        sender: MessagingDeviceAddress,
        createdAtEpochMillis: Long,
        plaintext: ByteArray,
    ) = repository.commitIncomingText(
        messageId,
        sender.accountId.value,
        sender.deviceId,
        createdAtEpochMillis,
        plaintext,
    )
}
