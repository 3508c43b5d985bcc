package com.taltavex.core.messaging

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.awaitCancellation

private suspend fun awaitCancellationThenClose(
    finished: AtomicBoolean,
    input: SecureAttachmentService.CloseOnceInput,
    closeFailure: Ref.ObjectRef<Throwable?>,
) {
    try {
        // Suspends until cancelled; closing happens only in finally.
        awaitCancellation()
    } finally {
        // A close failure is kept for the caller instead of being thrown.
        if (!finished.get()) {
            runCatching { input.close() }.onFailure { closeFailure.element = it }
        }
    }
}
