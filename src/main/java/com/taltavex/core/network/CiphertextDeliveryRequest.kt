/*
 * Carries one encrypted message for a single recipient device as a flat, text-only request and
 * checks its required fields when built. The companion factory builds it from an
 * EncryptedDeviceEnvelope, turning the raw ciphertext bytes into Base64 so the payload travels as
 * a string.
 */
package com.taltavex.core.network

import com.taltavex.core.protocol.EncryptedDeviceEnvelope
import java.util.Base64

data class CiphertextDeliveryRequest(
    val protocolVersion: String,
    val messageId: String,
    val senderAccountId: String,
    val senderDeviceId: Int,
    val recipientAccountId: String,
    val recipientDeviceId: Int,
    val ciphertextKind: String,
    val ciphertextBase64: String,
    val createdAtEpochMillis: Long,
    val suppressPush: Boolean = false,
) {
    /**
     * Every construction, including copy(), runs these checks and throws IllegalArgumentException
     * on the first failure; a whitespace-only value counts as blank.
     */
    init {
        require(protocolVersion.isNotBlank()) { "Protocol version is required" }
        require(messageId.isNotBlank()) { "Message id is required" }
        require(senderAccountId.isNotBlank()) { "Sender account id is required" }
        require(recipientAccountId.isNotBlank()) { "Recipient account id is required" }
        // Device ids start at 1, so 0 or any negative id is rejected.
        require(senderDeviceId > 0) { "Sender device id must be positive" }
        require(recipientDeviceId > 0) { "Recipient device id must be positive" }
        // An empty ciphertext byte array encodes to an empty string, so it fails here.
        require(ciphertextBase64.isNotBlank()) { "Ciphertext is required" }
    }

    companion object {
        /**
         * suppressPush is always false here; use copy(suppressPush = true) to set it.
         */
        fun from(envelope: EncryptedDeviceEnvelope) =
            CiphertextDeliveryRequest(
                protocolVersion = envelope.protocolVersion,
                messageId = envelope.messageId,
                // Account ids are inline value classes; unwrap to the raw string
                senderAccountId = envelope.sender.accountId.value,
                senderDeviceId = envelope.sender.deviceId,
                recipientAccountId = envelope.recipient.accountId.value,
                recipientDeviceId = envelope.recipient.deviceId,
                ciphertextKind = envelope.ciphertextKind.name,
                ciphertextBase64 = Base64.getEncoder().encodeToString(envelope.ciphertext),
                createdAtEpochMillis = envelope.createdAtEpochMillis,
                suppressPush = false,
            )
    }
}
