package com.taltavex.core.network

/**
 * Read access to the recipient device directory.
 */
interface E2eeDeviceDirectoryApi {
    suspend fun listRecipientDevices(accountId: String): NetworkResult<RecipientDeviceDirectoryResponse>
    /**
     * Returns the pre-key bundle for one device of the given account.
     */
    suspend fun fetchPreKeyBundle(
        accountId: String,
        deviceId: Int,
    ): NetworkResult<RecipientPreKeyBundleResponse>
}
