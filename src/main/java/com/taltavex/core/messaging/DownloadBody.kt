package com.taltavex.core.messaging

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun downloadBody(
    service: SecureAttachmentService,
    attachment: SecureAttachment,
    progress: (Float) -> Unit,
) {
    val complete = service.cacheAccess.tryRead(attachment.fileId) {
        service.fullyAuthenticatedCache(attachment)
    }
    // Checks for cancellation after the cache read, so a cancelled call neither reports completion
    // nor starts a download.
    currentCoroutineContext().ensureActive()
    if (complete) {
        progress(1f)
        return
    }
    service.downloadInIo(attachment, progress)
}
