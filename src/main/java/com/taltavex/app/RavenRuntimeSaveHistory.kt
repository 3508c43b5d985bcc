/*
 * Passes the encrypted history bytes and the stream-opening callback straight to
 * HistoryDocumentStreams.write, which does the writing.
 */
package com.taltavex.app

import com.taltavex.core.messaging.SqlCipherHistoryTransferStore
import java.io.OutputStream

internal suspend fun SqlCipherHistoryTransferStore.saveHistoryDocument(open: () -> OutputStream, encrypted: ByteArray) {
    // The receiving store is unused here.
    HistoryDocumentStreams.write(open, encrypted)
}
