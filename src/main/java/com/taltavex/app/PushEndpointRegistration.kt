/*
 * Binds a push routing token and revision to the endpoint API as a suspending no-argument
 * function; each invocation calls api.register with those same captured values and returns its
 * result.
 */
package com.taltavex.app

import com.taltavex.core.network.NetworkResult
import com.taltavex.core.network.PushEndpointApi
import com.taltavex.core.network.PushRegistrationReceipt
import com.taltavex.core.network.PushRoutingToken

internal class PushEndpointRegistration(
    private val api: PushEndpointApi,
    private val token: PushRoutingToken,
    private val revision: Long,
) : suspend () -> NetworkResult<PushRegistrationReceipt> {
    override suspend fun invoke(): NetworkResult<PushRegistrationReceipt> = api.register(token, revision)
}
