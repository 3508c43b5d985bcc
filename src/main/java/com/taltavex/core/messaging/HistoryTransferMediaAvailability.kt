/*
 * Whether a media file's chunks went into the archive, and if not, why.
 */
package com.taltavex.core.messaging

enum class HistoryTransferMediaAvailability {
    INCLUDED,
    NOT_AVAILABLE,
    EXCEEDS_ARCHIVE_LIMIT,
}
