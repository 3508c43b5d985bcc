/*
 * Public caps for transfer archives; the plaintext cap reuses the 16 MiB limit from
 * HistoryTransferCrypto.
 */
package com.taltavex.core.messaging

object HistoryTransferLimits {
    const val MAX_ARCHIVES = 32
    const val MAX_PLAINTEXT_BYTES = HistoryTransferCrypto.MAX_PLAINTEXT_BYTES
    const val MAX_CONVERSATIONS = 1_000
    const val MAX_MESSAGES = 10_000
}
