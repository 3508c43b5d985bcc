package com.taltavex.core.messaging

import java.io.InputStream
import java.util.Collections

/** Contents of a history transfer archive; [toString] hides them. */
class HistoryTransferArchive(
    val archiveId: String,
    val source: HistoryTransferScope,
    val createdAtEpochMillis: Long,
    conversations: List<HistoryTransferConversation>,
    messages: List<HistoryTransferMessage>,
    media: List<HistoryTransferMedia>,
) {
    /**
     * Copied first, so later changes to the caller's lists never show through.
     */
    val conversations: List<HistoryTransferConversation> = Collections.unmodifiableList(conversations.toList())
    val messages: List<HistoryTransferMessage> = Collections.unmodifiableList(messages.toList())
    val media: List<HistoryTransferMedia> = Collections.unmodifiableList(media.toList())

    /**
     * Recomputed on each read; any availability except INCLUDED counts as missing.
     */
    val missingMediaFileIds: List<String>
        get() =
            this.media
                .filter { it.availability != HistoryTransferMediaAvailability.INCLUDED }
                .map { it.fileId }

    /**
     * Returns null unless exactly one media entry has [fileId]. Its attachment descriptor
     * must be found in the message texts, otherwise the archive is rejected.
     */
    fun openReader(fileId: String): SecureAttachmentReader? {
        // Zero matches and a duplicated fileId both yield null.
        val item = media.singleOrNull { it.fileId == fileId } ?: return null
        // The first message text that parses with this fileId supplies the descriptor; unparsable
        // texts are skipped.
        val descriptor =
            messages
                .asSequence()
                .mapNotNull { SecureAttachment.parse(it.text) }
                .firstOrNull { it.fileId == fileId }
                ?: throw HistoryTransferException("TRANSFER_MEDIA_INVALID")
        return item.openReader(descriptor)
    }

    fun openMedia(fileId: String): InputStream? = openReader(fileId)?.stream()

    override fun toString(): String = "HistoryTransferArchive([REDACTED])"
}
