/*
 * Sends the pending draft through the service. Any ordinary exception becomes failed = true
 * instead of reaching the caller.
 */
package com.taltavex.feature.chat

import androidx.compose.runtime.MutableState

import com.taltavex.core.messaging.MessageRetentionSelection
import com.taltavex.core.messaging.PendingMediaDraftStore
import com.taltavex.core.messaging.SecureAttachmentService

import java.util.concurrent.CancellationException

internal suspend fun sendDraftOrFail(
    service: SecureAttachmentService,
    handle: PendingMediaDraftStore.UiHandle,
    selection: MessageRetentionSelection?,
    failed: MutableState<Boolean>
) {
    try {
        service.sendDraft(handle, selection)
    } catch (cancelled: CancellationException) {
        // Rethrown so that coroutine cancellation keeps propagating rather than being reported as
        // a send failure.
        throw cancelled
    } catch (_: Exception) {
        // This only sets the flag and never clears it. Throwables that are not Exceptions are not
        // caught here.
        failed.value = true
    }
}
