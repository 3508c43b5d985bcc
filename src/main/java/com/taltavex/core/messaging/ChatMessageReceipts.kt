/*
 * Decides whether a pending chat receipt may be sent; when the privacy check refuses, the queued
 * receipt is revoked inside one outbox transaction and reported as suppressed.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.CiphertextQueueDomain
import com.taltavex.core.protocol.TransactionalE2eeOutbox

internal fun admitChatReceiptForPrivacy(
    item: PendingChatReceipt,
    outbox: TransactionalE2eeOutbox,
    mayShareReceipt: (String, Boolean) -> Boolean,
    markSuppressed: (String) -> Unit
): Boolean {
    // Revocation only applies to the receipt-control queue, so any other outbox is rejected before
    // the privacy callback runs.
    if (outbox.domain != CiphertextQueueDomain.RECEIPT_CONTROL) {
        throw IllegalStateException("PRIVACY_REQUIRES_RECEIPT_OUTBOX")
    }
    val may = mayShareReceipt(item.peer, item.receipt.kind == ChatReceiptKind.READ)
    if (may) return true
    outbox.inSharedTransaction {
        val queue = outbox.queue()
        // Only rows that have not yet expired get their control deadline pushed out.
        if (!queue.terminallyExpired(item.id)) {
            outbox.setControlDeadline(item.id, Long.MAX_VALUE)
        }
        if (!queue.invalidateMessage(item.id)) throw IllegalStateException("RECEIPT_PRIVACY_REVOCATION_FAILED")
        markSuppressed(item.id)
    }
    return false
}
