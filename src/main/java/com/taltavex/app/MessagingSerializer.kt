/*
 * Runs each messaging protocol block while holding one shared mutex, so blocks that go through the
 * same mutex never run at the same time.
 */
package com.taltavex.app

import com.taltavex.core.messaging.MessagingProtocolSerializer
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class MessagingSerializer(
    private val protocolMutex: Mutex,
) : MessagingProtocolSerializer {
    override suspend fun <T> serialized(block: suspend () -> T): T =
        protocolMutex.withLock {
            block()
        }
}
