/*
 * Wraps a PushEndpointApi so that register and remove reach the wrapped api only through the
 * runtime's operation gate, and fail when the gate is closed.
 */
package com.taltavex.app

import com.taltavex.core.network.NetworkResult
import com.taltavex.core.network.PushEndpointApi
import com.taltavex.core.network.PushRegistrationReceipt
import com.taltavex.core.network.PushRoutingToken

// runIfOpen yields null once the runtime's operation gate is closed.
internal class GatedPushEndpointApi(
    private val runtime: RavenRuntime,
    private val api: PushEndpointApi,
) : PushEndpointApi {
    /**
     * When the gate is closed, this returns Failure RUNTIME_CLOSED without calling api.register.
     */
    override suspend fun register(
        token: PushRoutingToken,
        revision: Long,
    ): NetworkResult<PushRegistrationReceipt> =
        runtime.operations.runIfOpen { api.register(token, revision) }
            ?: NetworkResult.Failure("RUNTIME_CLOSED")

    /**
     * Uses the same gate and RUNTIME_CLOSED failure as register, here for removal.
     */
    override suspend fun remove(token: PushRoutingToken): NetworkResult<Unit> =
        runtime.operations.runIfOpen { api.remove(token) } ?: NetworkResult.Failure("RUNTIME_CLOSED")
}
