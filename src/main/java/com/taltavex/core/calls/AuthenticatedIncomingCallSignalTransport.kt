/*
 * Adapts the authenticated signaling API to the incoming call signal transport. Fetching, paged
 * fetching and acknowledging each forward straight to the matching API call. Each call returns the
 * API's NetworkResult unchanged, with no retry or mapping.
 */
package com.taltavex.core.calls

import com.taltavex.core.network.AuthenticatedCallSignalingApi
import com.taltavex.core.network.IncomingOpaqueCallSignal
import com.taltavex.core.network.NetworkResult
import com.taltavex.core.network.OpaqueCallSignalAckReceipt
import com.taltavex.core.network.OpaqueCallSignalPage

class AuthenticatedIncomingCallSignalTransport(
    private val api: AuthenticatedCallSignalingApi,
) : IncomingCallSignalTransport {
    override suspend fun fetchPending(limit: Int): NetworkResult<List<IncomingOpaqueCallSignal>> =
        api.fetchPendingOpaqueSignals(limit)

    /**
     * The cursor and limit are passed by name to the paged fetch exactly as received.
     */
    override suspend fun fetchPendingPage(cursor: String?, limit: Int): NetworkResult<OpaqueCallSignalPage> =
        api.fetchPendingOpaqueSignalPage(cursor = cursor, limit = limit)

    /**
     * Acknowledges one signal by its server envelope id and returns the API's receipt result
     * unchanged.
     */
    override suspend fun acknowledge(serverEnvelopeId: String): NetworkResult<OpaqueCallSignalAckReceipt> =
        api.acknowledgeOpaqueSignal(serverEnvelopeId)
}
