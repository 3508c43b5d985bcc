/*
 * Contract for adding and removing a device's push routing token with a backend.
 */
package com.taltavex.core.network

interface PushEndpointApi {
    suspend fun register(
        token: PushRoutingToken,
        revision: Long,
    ): NetworkResult<PushRegistrationReceipt>

    suspend fun remove(
        token: PushRoutingToken,
    ): NetworkResult<Unit>
}
