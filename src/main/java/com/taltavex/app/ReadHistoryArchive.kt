/*
 * Exposes the store's readArchive unchanged as an internal suspend extension.
 */
package com.taltavex.app

import com.taltavex.core.messaging.HistoryTransferArchive
import com.taltavex.core.messaging.SqlCipherHistoryTransferStore

internal suspend fun SqlCipherHistoryTransferStore.readHistoryArchive(id: String): HistoryTransferArchive = readArchive(id)
