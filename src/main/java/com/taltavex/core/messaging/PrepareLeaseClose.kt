package com.taltavex.core.messaging

/**
 * Closes the input stream of a prepared lease.
 */
internal fun closePreparedLease(lease: SecureAttachmentService.CloseOnceInput) =
    lease.close()
