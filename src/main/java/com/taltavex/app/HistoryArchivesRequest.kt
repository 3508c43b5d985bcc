package com.taltavex.app

import com.taltavex.core.messaging.HistoryTransferArchiveSummary
import com.taltavex.core.messaging.SqlCipherHistoryTransferStore

/**
 * Returns the store's archives() list with no filtering or reordering here.
 */
private suspend fun SqlCipherHistoryTransferStore.historyArchivesRequest(): List<HistoryTransferArchiveSummary> =
    archives()
