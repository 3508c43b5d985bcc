package com.taltavex.core.messaging

import kotlin.jvm.internal.Ref

internal suspend fun closePreparedInput(input: Ref.ObjectRef<SecureAttachmentService.CloseOnceInput?>) {
    // Null when open() threw before a stream was stored; nothing is closed then.
    input.element?.close()
}
