/*
 * Passes the voice input to the attachment service as an AAC draft, sets the shared flag on any
 * non-cancellation failure, and always closes the input afterwards, which wipes its bytes.
 */
package com.taltavex.feature.chat

import androidx.compose.runtime.MutableState
import com.taltavex.core.messaging.PendingMediaDraftStore
import com.taltavex.core.messaging.SecureAttachmentService
import java.util.concurrent.CancellationException

internal suspend fun prepareCaptureDraft(
    service: SecureAttachmentService,
    handle: PendingMediaDraftStore.UiHandle,
    input: WipingVoiceInput,
    failed: MutableState<Boolean>,
) {
    try {
        try {
            service.prepareDraft(
                handle = handle,
                open = { SecureAttachmentService.MediaInput(input, VoiceNoteProfile.MIME) },
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of being shown as a failed
            // draft.
            throw error
        } catch (_: Exception) {
            failed.value = true
        }
    } finally {
        input.close()
    }
}
