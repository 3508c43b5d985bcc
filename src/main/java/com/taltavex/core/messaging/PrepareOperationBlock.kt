package com.taltavex.core.messaging

import kotlin.jvm.internal.Ref

internal suspend fun SecureAttachmentService.prepareOperationBlock(
    open: () -> SecureAttachmentService.MediaInput,
    input: Ref.ObjectRef<SecureAttachmentService.CloseOnceInput?>,
    adopt: (SecureAttachment) -> Boolean,
    unpublished: Ref.ObjectRef<SecureAttachment?>,
): SecureAttachment? {
    val opened = open()
    val stream = SecureAttachmentService.CloseOnceInput(opened.input)
    // Stored before adoption starts, so closePreparedInput can still close the stream if adoption
    // throws.
    input.element = stream
    return closeInputOnCancellation(stream) {
        adoptOpenedInput(stream, opened, adopt, unpublished)
    }
}
