package com.taltavex.core.protocol

/**
 * Result of decrypting inbound traffic and committing the resulting state.
 * [Rejected] must not carry plaintext.
 */
sealed interface TransactionalInboundResult<out T> {
    data class Committed<T>(val value: T) : TransactionalInboundResult<T>

    data class Rejected(val decryption: MessageDecryptionResult) : TransactionalInboundResult<Nothing> {
        init {
            // Construction throws IllegalArgumentException for plaintext, so a rejection can never
            // carry decrypted content.
            require(decryption !is MessageDecryptionResult.Plaintext)
        }
    }
}
