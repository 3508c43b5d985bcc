/*
 * Pairs encrypted archive bytes with their summary; toString shows neither of them.
 */
package com.taltavex.core.messaging

class HistoryTransferExport internal constructor(
    val encryptedBytes: ByteArray,
    val summary: HistoryTransferArchiveSummary,
) {
    override fun toString(): String {
        return "HistoryTransferExport([REDACTED])"
    }
}
