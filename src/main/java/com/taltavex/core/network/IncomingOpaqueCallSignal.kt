/*
 * Holds one received call signal and keeps its ciphertext in a private copy, so changes to the
 * caller's array, or to any copy handed out later, never reach the stored bytes.
 */
package com.taltavex.core.network

import com.taltavex.core.protocol.MessagingDeviceAddress

class IncomingOpaqueCallSignal(
    val serverEnvelopeId: String,
    val protocolVersion: String,
    val sender: MessagingDeviceAddress,
    val recipient: MessagingDeviceAddress,
    ciphertext: ByteArray,
    val expiresAtEpochMillis: Long,
    val acceptedAtEpochMillis: Long,
) {
    private val ciphertextBytes = ciphertext.copyOf()

    fun ciphertextCopy(): ByteArray = ciphertextBytes.copyOf()

    /**
     * Prints only the ciphertext's size, never its bytes.
     */
    override fun toString(): String =
        "IncomingOpaqueCallSignal(serverEnvelopeId=$serverEnvelopeId, protocolVersion=$protocolVersion, " +
            "sender=$sender, recipient=$recipient, ciphertextBytes=${ciphertextBytes.size}, " +
            "expiresAtEpochMillis=$expiresAtEpochMillis, acceptedAtEpochMillis=$acceptedAtEpochMillis)"
}
