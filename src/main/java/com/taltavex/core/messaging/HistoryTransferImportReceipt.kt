package com.taltavex.core.messaging

class HistoryTransferImportReceipt internal constructor(
    val summary: HistoryTransferArchiveSummary,
    /** True when the archive had already been imported. */
    val alreadyImported: Boolean,
) {
    /**
     * A fixed string, so the summary never appears through toString.
     */
    override fun toString(): String {
        return "HistoryTransferImportReceipt([REDACTED])"
    }
}
