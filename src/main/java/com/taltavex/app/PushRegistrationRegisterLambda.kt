package com.taltavex.app

import com.taltavex.core.network.NetworkResult
import com.taltavex.core.network.PushEndpointApi
import com.taltavex.core.network.PushRegistrationReceipt
import com.taltavex.core.network.PushRoutingToken

/**
 * The revision is fixed at construction, so every call, including repeats with different tokens,
 * registers under that same value.
 */
private class PushRegistrationRegisterLambda(
    private val api: PushEndpointApi,
    private val revision: Long,
) : suspend (PushRoutingToken) -> NetworkResult<PushRegistrationReceipt> {
    // Registers the token under the revision captured when this lambda was created.
    override suspend fun invoke(token: PushRoutingToken): NetworkResult<PushRegistrationReceipt> =
        api.register(token, revision)
}
