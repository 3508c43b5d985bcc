/*
 * Checks the peer account and device list locally, then asks the authorizer, and maps each outcome
 * to `Allowed` or `Rejected`. The authorizer is only consulted after every local check passes.
 * Each rejection carries a code and a permanent flag.
 */
package com.taltavex.core.calls

import com.taltavex.core.messaging.PeerDeviceSetTrustAuthorization
import com.taltavex.core.messaging.PeerDeviceSetTrustAuthorizer
import com.taltavex.core.network.RecipientDeviceKeyBundle
import java.util.concurrent.CancellationException

/**
 * Validates the exact recipient-device set before a call is allowed to enter
 * setup, then asks the authorizer whether calling is still permitted.
 * All failures are fail-closed.
 */
class CallSetupTrustGate(
    private val authorizer: PeerDeviceSetTrustAuthorizer,
) {
    suspend fun authorize(
        peerAccountId: String,
        devices: List<RecipientDeviceKeyBundle>,
        directoryRevision: String?,
    ): CallSetupTrustResult {
        // A non-null local rejection is returned at once, without contacting the authorizer.
        validateExactDeviceSet(peerAccountId, devices)?.let { return it }
        val authorization = try {
            // A null directory revision is passed on as an empty string.
            authorizer.authorize(peerAccountId, devices, directoryRevision.orEmpty())
        } catch (cause: CancellationException) {
            throw cause
        } catch (e: Exception) {
            return reject("TRUST_AUTHORIZATION_FAILED", permanent = false)
        }
        return when (authorization) {
            PeerDeviceSetTrustAuthorization.Unverified ->
                CallSetupTrustResult.Allowed(CallPeerTrustLevel.UNVERIFIED)
            is PeerDeviceSetTrustAuthorization.Verified -> {
                val verifiedMillis = authorization.verifiedAtEpochMillis
                // A verified result with a zero or negative timestamp becomes a permanent
                // rejection here, instead of making the `Allowed` constructor throw.
                if (verifiedMillis <= 0) reject("INVALID_VERIFIED_TRUST_TIMESTAMP", permanent = true)
                else CallSetupTrustResult.Allowed(
                    CallPeerTrustLevel.VERIFIED_EXACT,
                    verifiedAtEpochMillis = verifiedMillis,
                )
            }
            is PeerDeviceSetTrustAuthorization.Rejected ->
                CallSetupTrustResult.Rejected(authorization.code, authorization.permanent)
        }
    }

    private fun validateExactDeviceSet(
        peerAccountId: String,
        devices: List<RecipientDeviceKeyBundle>,
    ): CallSetupTrustResult.Rejected? {
        if (peerAccountId.isBlank() || peerAccountId.length > MAX_ACCOUNT_ID_CHARS) {
            return reject("INVALID_PEER_ACCOUNT", permanent = true)
        }
        // An empty device list is the only local check treated as non-permanent, so a retry can
        // succeed once devices appear.
        if (devices.isEmpty()) return reject("NO_ACTIVE_PEER_DEVICES", permanent = false)
        if (devices.size > MAX_ACTIVE_PEER_DEVICES) return reject("TOO_MANY_ACTIVE_PEER_DEVICES", permanent = true)
        // Each device's address must name this exact peer account.
        if (devices.any { it.address.accountId.value != peerAccountId }) {
            return reject("DIRECTORY_DEVICE_ACCOUNT_MISMATCH", permanent = true)
        }
        // The key bundle must describe the same device as its address.
        if (devices.any { it.bundle.deviceId != it.address.deviceId }) {
            return reject("DIRECTORY_BUNDLE_DEVICE_MISMATCH", permanent = true)
        }
        if (devices.any { it.bundle.identityKey.isEmpty() }) {
            return reject("DIRECTORY_IDENTITY_KEY_MISSING", permanent = true)
        }
        val deviceIds = devices.map { it.address.deviceId }
        // Two entries sharing a device id make distinct shorter than the list, which rejects the
        // whole set.
        if (deviceIds.distinct().size != deviceIds.size) return reject("DUPLICATE_ACTIVE_DEVICE", permanent = true)
        // The list must already be in ascending device-id order. Distinct ids in the wrong order
        // are rejected, not reordered.
        if (deviceIds != deviceIds.sorted()) return reject("NONCANONICAL_ACTIVE_DEVICE_SET", permanent = true)
        return null
    }

    private fun reject(code: String, permanent: Boolean) =
        CallSetupTrustResult.Rejected(code, permanent)

    private companion object {
        // Both limits are inclusive: 64 devices and 128 characters still pass.
        const val MAX_ACTIVE_PEER_DEVICES = 64
        const val MAX_ACCOUNT_ID_CHARS = 128
    }
}
