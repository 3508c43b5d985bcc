package com.taltavex.feature.chat

import com.taltavex.core.messaging.SecureAttachmentService

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

// Cleanup runs to completion even if the calling scope is cancelled.
internal suspend fun cleanupRemovedDraftsSafely(service: SecureAttachmentService) {
    // Any exception from cleanup is swallowed; callers never see a failure.
    withContext(NonCancellable) { try { service.cleanupRemovedDrafts() } catch (ignored: Exception) {} }
}
