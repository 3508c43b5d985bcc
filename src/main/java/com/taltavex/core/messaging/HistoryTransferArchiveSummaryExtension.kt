/*
 * Derives an archive summary by counting its lists; Java callers see it as a static method of
 * HistoryTransferArchiveKt.
 */
@file:JvmName("HistoryTransferArchiveKt")

package com.taltavex.core.messaging

/**
 * Only INCLUDED media are counted; the ephemeral count comes from the caller, not the archive.
 */
fun HistoryTransferArchive.summary(
    excludedEphemeralMessageCount: Int = 0,
): HistoryTransferArchiveSummary = HistoryTransferArchiveSummary(
    archiveId = archiveId,
    source = source,
    createdAtEpochMillis = createdAtEpochMillis,
    conversationCount = conversations.size,
    messageCount = messages.size,
    includedMediaCount = media.count { it.availability == HistoryTransferMediaAvailability.INCLUDED },
    missingMediaFileIds = missingMediaFileIds,
    excludedEphemeralMessageCount = excludedEphemeralMessageCount,
)
