/*
 * Result of fetching a recipient's device key bundles: bundles with an optional directory
 * revision, no active devices, or a coded failure.
 */
package com.taltavex.core.network

sealed interface RecipientDeviceBundleLookupResult {
    data class Ready(
        val devices: List<RecipientDeviceKeyBundle>,
        val directoryRevision: String?
    ) : RecipientDeviceBundleLookupResult
    data object NoActiveDevices : RecipientDeviceBundleLookupResult
    /**
     * The defaults make a Failure built from only a code non-permanent with no request id.
     */
    data class Failure(
        val code: String,
        val requestId: String? = null,
        val permanent: Boolean = false
    ) : RecipientDeviceBundleLookupResult
}
