package com.taltavex.core.messaging

suspend fun SecureAttachmentService.cleanupRemovedDrafts(): MediaDraftCleanup {
    val store = drafts()
    // Retained ids are not acknowledged, only deleted or referenced ones.
    return cleaner.cleanup(store.removedFileIds()).also { result ->
        store.acknowledgeCleanup(result.deleted + result.referenced)
    }
}
