/*
 * Asks the secure outgoing message coordinator to recover its prepared messages.
 */
package com.taltavex.app

import com.taltavex.core.messaging.SecureOutgoingMessageCoordinator

internal suspend fun recoverPreparedMessages(coordinator: SecureOutgoingMessageCoordinator) {
    coordinator.recoverPreparedMessages()
}
