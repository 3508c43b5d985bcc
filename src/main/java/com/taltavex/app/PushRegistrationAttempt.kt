package com.taltavex.app

import com.taltavex.core.network.NetworkResult
import com.taltavex.core.network.PushRegistrationReceipt
import com.taltavex.core.network.PushRoutingToken

class PushRegistrationAttempt(
    private val submit: suspend (PushRoutingToken) -> NetworkResult<PushRegistrationReceipt>,
) {
    suspend fun register(
        token: PushRoutingToken,
    ): NetworkResult<PushRegistrationReceipt> = submit(token)

    override fun toString(): String = "PushRegistrationAttempt([REDACTED])"
}
