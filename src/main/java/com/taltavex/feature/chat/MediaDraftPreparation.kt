/*
 * Prepares a media draft from a picked URI through a callback that resolves its MIME type and
 * opens its stream.
 */
package com.taltavex.feature.chat

import android.content.Context
import android.net.Uri

import com.taltavex.core.messaging.SecureAttachmentService

import java.io.IOException
import java.util.concurrent.CancellationException

internal suspend fun prepareMediaDraft(request: MediaPickerRequest, context: Context, uri: Uri) {
    // Cancellation is rethrown; any other exception that escapes prepareDraft is ignored.
    try { request.service.prepareDraft(request.handle) {
        val mime = context.contentResolver.getType(uri) ?: throw IOException("UNSUPPORTED_MEDIA_TYPE")
        SecureAttachmentService.MediaInput(context.contentResolver.openInputStream(uri) ?: throw IOException("MEDIA_UNAVAILABLE"), mime)
    } } catch (error: CancellationException) { throw error } catch (ignored: Exception) {}
}
