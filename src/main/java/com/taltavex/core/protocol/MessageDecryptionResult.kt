/*
 * Lists the outcomes a decryption can report. Only Plaintext carries the message bytes, and only
 * MalformedCiphertext carries a text reason.
 */
package com.taltavex.core.protocol

sealed interface MessageDecryptionResult {
    data class Plaintext(val bytes: ByteArray) : MessageDecryptionResult
    data object WrongRecipient : MessageDecryptionResult
    data object ReplayRejected : MessageDecryptionResult
    data object IdentityChanged : MessageDecryptionResult
    data object UnsupportedProtocol : MessageDecryptionResult
    data class MalformedCiphertext(val reason: String) : MessageDecryptionResult
}
