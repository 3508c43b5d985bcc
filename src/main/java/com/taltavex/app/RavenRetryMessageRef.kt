/*
 * Forwards a message id to the runtime's outgoing-message retry and returns its result, which may
 * be null.
 */
package com.taltavex.app

import com.taltavex.core.messaging.OutgoingMessageResult

internal class RavenRetryMessageRef(private val receiver: RavenRuntime) {
  suspend operator fun invoke(messageId: String): OutgoingMessageResult? =
    receiver.retryOutgoingMessage(messageId)
}
