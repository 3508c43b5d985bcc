package com.taltavex.core.messaging

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.withLock

internal suspend fun SecureAttachmentService.prepareOperationCleanup(unpublished: Ref.ObjectRef<SecureAttachment?>) {
    // Release and discard both run under the transfer lock, as the discard method requires.
    unpublished.element?.let { attachment -> transfers.withLock {
        releasePublication(attachment)
        cleaner.discardUnpublishedWhileTransferLocked(attachment.fileId)
    } }
    drafts().signalCacheCleanupNeeded()
}
