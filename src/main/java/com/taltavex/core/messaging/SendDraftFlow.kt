package com.taltavex.core.messaging

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

private suspend fun SecureAttachmentService.sendDraftFlow(
    admitted: Ref.BooleanRef,
    handle: PendingMediaDraftStore.UiHandle,
    claim: PendingMediaDraftStore.Sending,
    retention: MessageRetentionSelection,
): OutgoingMessageResult {
    // Set before any work starts, so the caller can tell the send was admitted even if it fails.
    admitted.element = true
    // runCatching also catches CancellationException, so the cleanup below runs when cancelled
    // too.
    return runCatching {
        withContext(ioDispatcher) {
            sendDraftTransfer(handle, claim, retention)
        }
    }.getOrElse { failure ->
        // Even if cancelled, check whether the server already committed the attachment.
        val committed = withContext(NonCancellable + ioDispatcher) {
            sendDraftCommitCheck(handle, claim, retention)
        }
        // Cancellation leaves the attachment unspent; any other failure marks it spent. The
        // failure is rethrown afterwards.
        handle.sendingFinished(
            token = claim,
            deliveryAccepted = committed,
            attachmentSpent = failure !is CancellationException,
        )
        throw failure
    }
}
