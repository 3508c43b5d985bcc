package com.taltavex.core.calls

interface CallTransportRecoveryWatcher : AutoCloseable {
    suspend fun onConnected(
        callId: String,
        transportSessionGeneration: Long,
    )

    suspend fun onDisconnected(
        callId: String,
        transportSessionGeneration: Long,
    )

    suspend fun onFailed(
        callId: String,
        transportSessionGeneration: Long,
    ): Boolean

    /**
     * A session counts as current exactly when currentCallGeneration returns a non-null
     * generation.
     */
    suspend fun isCurrentSession(callId: String, transportSessionGeneration: Long): Boolean =
        currentCallGeneration(callId, transportSessionGeneration) != null

    suspend fun currentCallGeneration(callId: String, transportSessionGeneration: Long): Long?
}
