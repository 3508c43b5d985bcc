/*
 * Asks the secure outgoing message coordinator to retry pending prepared messages.
 */
package com.taltavex.app

import com.taltavex.core.messaging.SecureOutgoingMessageCoordinator

internal suspend fun retryPendingPreparedMessages(coordinator: SecureOutgoingMessageCoordinator) {
    coordinator.retryPendingPrepared()
}
