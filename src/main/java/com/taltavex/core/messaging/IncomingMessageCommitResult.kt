/*
 * Outcome of committing an incoming message: stored (flagging a duplicate local copy), refused for
 * security with a non-plaintext decryption result, or failed locally.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.MessageDecryptionResult

sealed interface IncomingMessageCommitResult {
    data class Committed(val duplicateLocalCopy: Boolean) : IncomingMessageCommitResult
    data class SecurityRejected(val decryption: MessageDecryptionResult) : IncomingMessageCommitResult {
        init {
            require(decryption !is MessageDecryptionResult.Plaintext)
        }
    }
    data object LocalCommitFailed : IncomingMessageCommitResult
}
