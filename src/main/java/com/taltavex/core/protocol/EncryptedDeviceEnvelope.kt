/*
 * Wraps one ciphertext sent from a sender device to a recipient device, filling in a random
 * message id and the current time unless the caller supplies them.
 */
package com.taltavex.core.protocol

import java.util.UUID

data class EncryptedDeviceEnvelope(
    val protocolVersion: String = "RAVEN_SIGNAL_PQXDH_V1",
    val messageId: String = UUID.randomUUID().toString(),
    val sender: MessagingDeviceAddress,
    val recipient: MessagingDeviceAddress,
    val ciphertextKind: SignalCiphertextKind,
    val ciphertext: ByteArray,
    val createdAtEpochMillis: Long = System.currentTimeMillis(),
) {
    init {
        require(protocolVersion.isNotBlank()) { "Protocol version must not be blank" }
        require(messageId.isNotBlank()) { "Logical message id must not be blank" }
        // Ids of up to 256 characters pass; a 257-character id throws IllegalArgumentException.
        require(messageId.length <= 256) { "Logical message id is too long" }
    }
}
