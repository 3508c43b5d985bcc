/*
 * Sends a pending media draft through the attachment service and drops any send exception, so a
 * failed send leaves the caller's flow running.
 */
package com.taltavex.feature.chat

import com.taltavex.core.messaging.MessageRetentionSelection
import com.taltavex.core.messaging.PendingMediaDraftStore
import com.taltavex.core.messaging.SecureAttachmentService

import java.util.concurrent.CancellationException

internal suspend fun sendSecureMediaDraft(
    service: SecureAttachmentService,
    handle: PendingMediaDraftStore.UiHandle,
    selection: MessageRetentionSelection?,
) {
    try {
        service.sendDraft(handle, selection)
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        // Send failures are deliberately ignored; cancellation still propagates.
    }
}
