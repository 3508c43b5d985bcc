package com.taltavex.app

import com.taltavex.core.messaging.HistoryTransferArchiveSummary

internal class PreparedHistory(
    val bytes: ByteArray,
    val keyText: String,
    val summary: HistoryTransferArchiveSummary,
) {
    fun close() {
        bytes.fill(0)
    }

    override fun toString(): String = "PreparedHistory([REDACTED])"
}
