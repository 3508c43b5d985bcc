package com.taltavex.app

import com.taltavex.core.messaging.HistoryTransferImportReceipt
import com.taltavex.core.messaging.HistoryTransferKey
import com.taltavex.core.messaging.SqlCipherHistoryTransferStore
import java.io.InputStream

/**
 * HistoryDocumentStreams.read calls open and hands the resulting stream, with key, to
 * importEncrypted.
 */
private suspend fun SqlCipherHistoryTransferStore.importHistoryDocument(
    open: () -> InputStream?,
    key: HistoryTransferKey,
): HistoryTransferImportReceipt =
    HistoryDocumentStreams.read(open) { input -> importEncrypted(input, key) }
