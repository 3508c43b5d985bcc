/*
 * Supplies a history-transfer media source with no media: reading any attachment's ciphertext
 * chunks returns null rather than a list.
 */
package com.taltavex.app

import com.taltavex.core.messaging.HistoryTransferMediaSource
import com.taltavex.core.messaging.SecureAttachment

internal object EmptyHistoryTransferMediaSource : HistoryTransferMediaSource {
    override suspend fun readCiphertextChunks(attachment: SecureAttachment): List<ByteArray>? = null
}
