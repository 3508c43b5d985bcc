/*
 * Resolves a peer account into the pre-key bundles of its active devices, for use in setting up
 * end-to-end encrypted sessions. It takes two kinds of API call: one directory listing, then one
 * bundle fetch per active device. The directory is checked for account match, positive device ids
 * and duplicates before any bundle is requested. Each bundle is validated and copied into a
 * protocol-layer bundle. The first problem found ends the lookup with a Failure, which marks
 * whether retrying could help.
 */
package com.taltavex.core.network

import com.taltavex.core.protocol.MessagingAccountId
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.SerializedSignalPreKeyBundle

/**
 * Holds no state besides the API, so calls on one instance do not affect each other.
 */
internal class DefaultE2eeDeviceDirectoryRepository(
    private val api: E2eeDeviceDirectoryApi,
) {
    /**
     * Loads the peer's device directory and fetches a validated pre-key bundle for every active device,
     * in ascending device id order.
     */
    suspend fun loadActiveDeviceBundles(peerAccountId: String): RecipientDeviceBundleLookupResult {
        // Rejects a blank id or one over 128 characters before any network call, as a permanent
        // failure.
        if (peerAccountId.isBlank() || peerAccountId.length > 128) {
            return RecipientDeviceBundleLookupResult.Failure("INVALID_ACCOUNT_ID", permanent = true)
        }

        // A failed listing keeps the server code and request id; only the codes in
        // isPermanentDirectoryFailure are marked permanent, and every other code is left
        // retryable.
        val directory = when (val result = api.listRecipientDevices(peerAccountId)) {
            is NetworkResult.Failure -> {
                return RecipientDeviceBundleLookupResult.Failure(
                    code = result.code,
                    requestId = result.requestId,
                    permanent = result.code.isPermanentDirectoryFailure(),
                )
            }
            is NetworkResult.Success -> result.value
        }

        // A listing for a different account than requested is not trusted for any of its devices.
        if (directory.accountId != peerAccountId) {
            return RecipientDeviceBundleLookupResult.Failure(
                code = "DIRECTORY_ACCOUNT_MISMATCH",
                permanent = true,
            )
        }

        // Devices in any status other than ACTIVE are dropped silently rather than reported.
        val activeDevices = directory.devices.filter { it.status == DirectoryDeviceStatus.ACTIVE }
        if (activeDevices.isEmpty()) {
            return RecipientDeviceBundleLookupResult.NoActiveDevices
        }
        // Each active entry must belong to the requested account and have a device id of 1 or
        // more.
        if (activeDevices.any { it.accountId != peerAccountId || it.deviceId <= 0 }) {
            return RecipientDeviceBundleLookupResult.Failure(
                code = "DIRECTORY_DEVICE_MISMATCH",
                permanent = true,
            )
        }
        // For example, ids [1, 2, 2] give 2 distinct values against 3 devices, so the lookup
        // fails.
        if (activeDevices.map { it.deviceId }.distinct().size != activeDevices.size) {
            return RecipientDeviceBundleLookupResult.Failure(
                code = "DIRECTORY_DUPLICATE_DEVICE",
                permanent = true,
            )
        }

        // Bundles are fetched one at a time in ascending id order; because map is inline, the
        // returns inside it end the whole function, and any bundles already fetched are discarded.
        val bundles = activeDevices
            .sortedBy { it.deviceId }
            .map { device ->
                val response = when (val result = api.fetchPreKeyBundle(peerAccountId, device.deviceId)) {
                    is NetworkResult.Failure -> {
                        return RecipientDeviceBundleLookupResult.Failure(
                            code = result.code,
                            requestId = result.requestId,
                            permanent = result.code.isPermanentBundleFailure(),
                        )
                    }
                    is NetworkResult.Success -> result.value
                }
                // Any require failure in toValidatedBundle surfaces here and is reported as a
                // permanent malformed-bundle failure.
                try {
                    response.toValidatedBundle(expectedAccountId = peerAccountId, expectedDeviceId = device.deviceId)
                } catch (error: IllegalArgumentException) {
                    return RecipientDeviceBundleLookupResult.Failure(
                        code = "MALFORMED_PREKEY_BUNDLE",
                        permanent = true,
                    )
                }
            }

        return RecipientDeviceBundleLookupResult.Ready(
            devices = bundles,
            directoryRevision = directory.directoryRevision,
        )
    }

    /**
     * Checks the response against the requested device and the field rules, and throws
     * IllegalArgumentException on the first rule broken.
     */
    private fun RecipientPreKeyBundleResponse.toValidatedBundle(
        expectedAccountId: String,
        expectedDeviceId: Int,
    ): RecipientDeviceKeyBundle {
        require(accountId == expectedAccountId) { "Bundle account mismatch" }
        require(deviceId == expectedDeviceId) { "Bundle device mismatch" }
        // The range is inclusive, so 1 and 16380 pass while 0 and 16381 fail.
        require(registrationId in 1..16380) { "Invalid registration id" }
        require(signedPreKeyId >= 0) { "Invalid signed pre-key id" }
        require(kyberPreKeyId >= 0) { "Invalid Kyber pre-key id" }
        require(signedPreKeyPublic.isNotEmpty()) { "Missing signed pre-key" }
        require(signedPreKeySignature.isNotEmpty()) { "Missing signed pre-key signature" }
        require(identityKey.isNotEmpty()) { "Missing identity key" }
        require(kyberPreKeyPublic.isNotEmpty()) { "Missing Kyber pre-key" }
        require(kyberPreKeySignature.isNotEmpty()) { "Missing Kyber pre-key signature" }
        require(oneTimePreKeyId == null || oneTimePreKeyId >= 0) { "Invalid one-time pre-key id" }
        // The one-time pre-key is optional, but its id and public key must both be present or both
        // be absent.
        require((oneTimePreKeyId == null) == (oneTimePreKeyPublic == null)) {
            "One-time pre-key id/public key must be present together"
        }
        require(oneTimePreKeyPublic == null || oneTimePreKeyPublic.isNotEmpty()) { "Empty one-time pre-key" }

        val address = MessagingDeviceAddress(MessagingAccountId(accountId), deviceId)
        // Every key is copied with copyOf, so changes to the response's arrays do not reach the
        // returned bundle.
        return RecipientDeviceKeyBundle(
            address = address,
            bundle = SerializedSignalPreKeyBundle(
                registrationId = registrationId,
                deviceId = deviceId,
                oneTimePreKeyId = oneTimePreKeyId,
                oneTimePreKeyPublic = oneTimePreKeyPublic?.copyOf(),
                signedPreKeyId = signedPreKeyId,
                signedPreKeyPublic = signedPreKeyPublic.copyOf(),
                signedPreKeySignature = signedPreKeySignature.copyOf(),
                identityKey = identityKey.copyOf(),
                kyberPreKeyId = kyberPreKeyId,
                kyberPreKeyPublic = kyberPreKeyPublic.copyOf(),
                kyberPreKeySignature = kyberPreKeySignature.copyOf(),
            ),
        )
    }

    /**
     * Only these codes are treated as permanent for the directory call.
     */
    private fun String.isPermanentDirectoryFailure(): Boolean =
        this in setOf("ACCOUNT_NOT_FOUND", "ACCOUNT_DISABLED", "INVALID_ACCOUNT_ID")

    private fun String.isPermanentBundleFailure(): Boolean =
        this in setOf("DEVICE_NOT_FOUND", "DEVICE_REVOKED", "BUNDLE_REJECTED")
}
