/*
 * Pairs an attachment service with a pending media draft UI handle.
 */
package com.taltavex.feature.chat

import com.taltavex.core.messaging.PendingMediaDraftStore
import com.taltavex.core.messaging.SecureAttachmentService

internal class MediaPickerRequest(
    val service: SecureAttachmentService,
    val handle: PendingMediaDraftStore.UiHandle
)
