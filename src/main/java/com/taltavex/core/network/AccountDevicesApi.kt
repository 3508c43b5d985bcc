/*
 * Declares the list and revoke calls, plus JSON readers that reject values of the wrong type.
 */
package com.taltavex.core.network

import org.json.JSONObject

interface AccountDevicesApi {
    suspend fun listDevices(): NetworkResult<AccountDevicesSnapshot>
    suspend fun revokeDevice(snapshot: AccountDevicesSnapshot, deviceId: Int): NetworkResult<AccountDeviceRevocationReceipt>
}

/**
 * The regex allows up to 19 digits with no leading zero. toLongOrNull then rejects 19-digit values
 * above Long.MAX_VALUE.
 */
internal fun isAccountDirectoryRevision(value: String): Boolean =
    value.matches(Regex("0|[1-9][0-9]{0,18}")) && value.toLongOrNull() != null

internal fun JSONObject.strictString(name: String): String = get(name).let { require(it is String); it }

internal fun JSONObject.strictPositiveInt(name: String): Int = get(name).let { require(it is Int && it > 0); it }
