/*
 * Retries pending prepared outgoing messages while holding the given mutex, so calls that share
 * that mutex never overlap.
 */
package com.taltavex.app

import com.taltavex.core.messaging.SecureOutgoingMessageCoordinator

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun retryPendingPreparedLocked(
    mutex: Mutex,
    coordinator: SecureOutgoingMessageCoordinator,
) {
    mutex.withLock {
        coordinator.retryPendingPrepared()
    }
}
