package com.taltavex.core.messaging

import java.io.File

import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.ensureActive

private suspend fun SecureAttachmentService.acquireEphemeralLease(
    attachment: SecureAttachment,
    unpublished: Ref.ObjectRef<EphemeralCachedMediaLease?>,
): EphemeralCachedAttachmentLease? {
    download(attachment) { }
    // Without a read lease nothing is handed out and null is returned.
    val fence = cacheAccess.tryAcquireReadLease(attachment.fileId) ?: return null
    var handedOver = false
    try {
        if (!fullyAuthenticatedCache(attachment)) return null
        // A cancellation thrown here comes before handover, so finally closes the fence.
        coroutineContext.ensureActive()
        return EphemeralCachedAttachmentLease(
            attachment = attachment,
            file = File(cacheRoot, attachment.fileId),
            lease = fence,
        ).also {
            // Recorded so the caller can still close it if it is never published.
            unpublished.element = it
            handedOver = true
        }
    } finally {
        // Once handed over, the lease owns the fence; otherwise release it here.
        if (!handedOver) {
            fence.close()
        }
    }
}
