/*
 * Records a receipt of a given kind for one message, with its event time.
 */
package com.taltavex.core.messaging

data class ChatMessageReceipt(
    val messageId: String,
    val kind: ChatReceiptKind,
    val eventAt: Long
)
