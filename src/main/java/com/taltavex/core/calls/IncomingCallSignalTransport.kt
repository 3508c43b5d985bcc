package com.taltavex.core.calls

import com.taltavex.core.network.IncomingOpaqueCallSignal
import com.taltavex.core.network.NetworkResult
import com.taltavex.core.network.OpaqueCallSignalAckReceipt
import com.taltavex.core.network.OpaqueCallSignalPage

/**
 * Source of pending incoming call signals, with per-envelope acknowledgement.
 */
interface IncomingCallSignalTransport {
    suspend fun fetchPending(limit: Int): NetworkResult<List<IncomingOpaqueCallSignal>>

    /**
     * Default ignores cursor and fetches one batch: nextCursor is always null and paging is
     * unsupported. A Failure is passed through unchanged.
     */
    suspend fun fetchPendingPage(
        cursor: String?,
        limit: Int,
    ): NetworkResult<OpaqueCallSignalPage> =
        when (val result = fetchPending(limit)) {
            is NetworkResult.Success -> NetworkResult.Success(
                OpaqueCallSignalPage(
                    signals = result.value,
                    nextCursor = null,
                    pagingSupported = false,
                ),
            )
            is NetworkResult.Failure -> result
        }

    suspend fun acknowledge(serverEnvelopeId: String): NetworkResult<OpaqueCallSignalAckReceipt>
}
