package com.taltavex.app

import com.taltavex.core.messaging.HistoryTransferExport
import com.taltavex.core.messaging.HistoryTransferKey
import com.taltavex.core.messaging.SqlCipherHistoryTransferStore

/**
 * Hands id and key unchanged to exportArchiveEncrypted and returns its export directly.
 */
private suspend fun SqlCipherHistoryTransferStore.exportArchiveRequest(
    id: String,
    key: HistoryTransferKey,
): HistoryTransferExport = exportArchiveEncrypted(id, key)
