package com.taltavex.feature.chat

import com.taltavex.core.messaging.SecureAttachmentService

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

// Runs to completion even when the calling scope is cancelled; failures are swallowed.
internal suspend fun cleanRemovedDrafts(service: SecureAttachmentService): Unit = withContext(NonCancellable) {
    // runCatching catches every Throwable, CancellationException included, so nothing from the
    // service escapes.
    runCatching {
        service.cleanupRemovedDrafts()
    }
}
