/*
 * Decorates an AccountDevicesApi so each call runs through the runtime's runIfOpen gate, turning a
 * null result into a failure.
 */
package com.taltavex.app

import com.taltavex.core.network.AccountDeviceRevocationReceipt
import com.taltavex.core.network.AccountDevicesApi
import com.taltavex.core.network.AccountDevicesSnapshot
import com.taltavex.core.network.NetworkResult

internal class RavenRuntimeAccountDevicesApi(
    private val runtime: RavenRuntime,
    private val api: AccountDevicesApi
) : AccountDevicesApi {
    /**
     * A null from runIfOpen becomes NetworkResult.Failure("RUNTIME_CLOSED"); any non-null result,
     * success or failure, is returned as the wrapped api gave it.
     */
    override suspend fun listDevices(): NetworkResult<AccountDevicesSnapshot> =
        runtime.operations.runIfOpen { api.listDevices() }
            ?: NetworkResult.Failure("RUNTIME_CLOSED")

    /**
     * The snapshot and deviceId are forwarded unchanged, with no check here.
     */
    override suspend fun revokeDevice(
        snapshot: AccountDevicesSnapshot,
        deviceId: Int
    ): NetworkResult<AccountDeviceRevocationReceipt> = runtime.operations.runIfOpen {
        api.revokeDevice(snapshot, deviceId)
    } ?: NetworkResult.Failure("RUNTIME_CLOSED")
}
