/*
 * Passes the text to the durable sender's queued delivery and returns that result unchanged.
 */
package com.taltavex.app

import com.taltavex.core.messaging.DurableOutgoingTextSender
import com.taltavex.core.messaging.OutgoingMessageResult

internal suspend fun deliverQueuedText(
    sender: DurableOutgoingTextSender,
    text: String,
): OutgoingMessageResult = sender.deliverQueued(text)
