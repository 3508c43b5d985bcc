/*
 * Takes a MessagingDeviceAddress where LocalChatRepository.commitIncomingText takes separate
 * account and device fields. contains lets callers test a messageId before committing.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.MessagingDeviceAddress

/**
 * Persistence port for decrypted incoming messages.
 */
interface LocalDecryptedMessageStore {
    suspend fun commit(
        messageId: String,
        sender: MessagingDeviceAddress,
        createdAtEpochMillis: Long,
        plaintext: ByteArray,
    ): LocalMessageCommitResult

    suspend fun contains(messageId: String): Boolean
}
