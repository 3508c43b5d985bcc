package com.taltavex.core.messaging

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

internal suspend fun prepareOperation(
    service: SecureAttachmentService,
    stream: SecureAttachmentService.CloseOnceInput,
    opened: SecureAttachmentService.MediaInput,
    adopt: ((SecureAttachment) -> Boolean)?,
    unpublished: Ref.ObjectRef<SecureAttachment?>,
): SecureAttachment? {
    val attachment = service.prepareInIo(stream, opened.mime)
    // Recorded before closing, so a failure from here on still leaves the attachment visible to
    // the caller.
    unpublished.element = attachment
    stream.close()
    currentCoroutineContext().ensureActive()
    // With no adopt callback, the attachment stays recorded as unpublished.
    if (adopt == null) return attachment
    // The adopt decision, the release and the discard run under the transfers lock.
    return service.transfers.withLock {
        if (adopt(attachment)) {
            unpublished.element = null
            check(service.releasePublication(attachment))
            attachment
        } else {
            check(service.releasePublication(attachment))
            service.cleaner.discardUnpublishedWhileTransferLocked(attachment.fileId)
            unpublished.element = null
            null
        }
    }
}
