package com.taltavex.core.messaging

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.withLock

/** Releases the attachment's publication under the transfer lock before cleaning its cache file. */
suspend fun SecureAttachmentService.discardDraft(attachment: SecureAttachment): MediaDraftCleanup {
    // The release and the pending-id check share the transfer lock, so no concurrent transfer can
    // change either between them.
    val ownedByDraft = transfers.withLock {
        val published = releasePublication(attachment)
        // A file still pending in drafts and not published here is not this draft's to delete.
        published || attachment.fileId !in drafts().allPendingFileIds()
    }
    if (!ownedByDraft) {
        val candidate = setOf(attachment.fileId)
        return try {
            // The repository may only report ids from the queried set.
            val referenced = repository.referencedAttachmentFileIds(candidate)
                .also { ids -> check(ids.all(candidate::contains)) }
            val isReferenced = attachment.fileId in referenced
            if (isReferenced) {
                MediaDraftCleanup(referenced = candidate)
            } else {
                MediaDraftCleanup(retained = candidate)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // If references cannot be checked, the file is kept because it may still be in use.
            MediaDraftCleanup(
                retained = candidate,
                referenceQueryFailed = true,
            )
        }
    }
    return cleaner.cleanup(setOf(attachment.fileId)).also { result ->
        if (result.referenceQueryFailed || result.retained.isNotEmpty()) {
            drafts().signalCacheCleanupNeeded()
        }
    }
}
