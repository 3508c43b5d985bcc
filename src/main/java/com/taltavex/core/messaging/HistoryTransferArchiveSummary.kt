/*
 * Read-only counts and identifiers for a history transfer archive; toString reveals none of its
 * fields.
 */
package com.taltavex.core.messaging

import java.util.Collections

/** Counts describing a history transfer archive. */
class HistoryTransferArchiveSummary(
    val archiveId: String,
    val source: HistoryTransferScope,
    val createdAtEpochMillis: Long,
    val conversationCount: Int,
    val messageCount: Int,
    val includedMediaCount: Int,
    missingMediaFileIds: List<String>,
    val excludedEphemeralMessageCount: Int = 0,
) {
    /**
     * Copies the caller's list, so later changes to it never show here.
     */
    val missingMediaFileIds: List<String> = Collections.unmodifiableList(missingMediaFileIds.toList())

    override fun toString(): String = "HistoryTransferArchiveSummary([REDACTED])"
}
