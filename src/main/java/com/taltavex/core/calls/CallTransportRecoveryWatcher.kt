/*
 * Receives transport connect, disconnect and failure events for a call, each tagged with a
 * transport session generation, and can be closed.
 */
package com.taltavex.core.calls

interface CallTransportRecoveryWatcher : AutoCloseable {
    suspend fun onConnected(
        callId: CallId,
        transportSessionGeneration: Long,
    )

    suspend fun onDisconnected(
        callId: CallId,
        transportSessionGeneration: Long,
    )

    suspend fun onFailed(
        callId: CallId,
        transportSessionGeneration: Long,
    ): Boolean

    /**
     * A session counts as current exactly when currentCallGeneration returns a non-null value for
     * it.
     */
    suspend fun isCurrentSession(callId: CallId, transportSessionGeneration: Long): Boolean =
        currentCallGeneration(callId, transportSessionGeneration) != null

    suspend fun currentCallGeneration(callId: CallId, transportSessionGeneration: Long): Long?
}
