package com.taltavex.app

import com.taltavex.core.calls.CallProtocolSerializer

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Runs call protocol operations one at a time under the shared mutex.
class MutexCallProtocolSerializer(
    private val protocolMutex: Mutex,
) : CallProtocolSerializer {

    override suspend fun <T> serialized(block: suspend () -> T): T {
        // The mutex is not reentrant, so calling serialized from inside block suspends forever.
        return protocolMutex.withLock { block() }
    }
}
