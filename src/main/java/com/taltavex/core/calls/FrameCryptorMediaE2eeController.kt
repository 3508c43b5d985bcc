/*
 * Runs frame-level media encryption for one call at a time. A call is prepared against a checked
 * peer device set, a media key is installed into a backend, and the backend is attached and
 * enabled once transport is up. All four operations take the same mutex and share one
 * prepared-call record, so the steps must come in the order prepare, installMediaKey,
 * activateAfterTransportConnected. Out-of-order or wrong-call requests return failure codes
 * instead of throwing. Repeating prepare with identical arguments, or activating an already active
 * call, returns Ready without touching the backend.
 */
package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceKeyBundle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FrameCryptorMediaE2eeController(
    private val backendFactory: CallFrameCryptorBackendFactory,
) : CallMediaSecurityRuntime {

    /**
     * Serializes every operation so that reading and updating prepared and its flags cannot
     * interleave between suspending callers.
     */
    private val mutex = Mutex()
    /**
     * Null means no call is held. Only a successful prepare sets it, and only close with the
     * matching call id clears it.
     */
    private var prepared: PreparedCall? = null

    override suspend fun prepare(
        callId: CallId,
        peerAccountId: String,
        exactPeerDevices: List<RecipientDeviceKeyBundle>,
        trustLevel: CallPeerTrustLevel,
    ): MediaE2eePrepareResult = mutex.withLock {
        // Validation runs before the existing-state check, so invalid input fails even when an
        // identical call is already prepared.
        validatePreparation(
            peerAccountId = peerAccountId,
            exactPeerDevices = exactPeerDevices,
        )?.let { code ->
            return@withLock MediaE2eePrepareResult.Failed(
                code = code,
                retryable = false,
            )
        }

        val existing = prepared
        // Device ids are compared as ordered lists, and validation forces ascending order, so the
        // same set always compares equal. For example, [1, 3] against [1, 3] gives Ready. A
        // different trust level or call id gives ALREADY_PREPARED until close.
        if (existing != null) {
            return@withLock if (
                existing.callId == callId &&
                existing.peerAccountId == peerAccountId &&
                existing.peerDeviceIds == exactPeerDevices.map { it.address.deviceId } &&
                existing.trustLevel == trustLevel
            ) {
                MediaE2eePrepareResult.Ready
            } else {
                MediaE2eePrepareResult.Failed(
                    code = "MEDIA_E2EE_CALL_ALREADY_PREPARED",
                    retryable = false,
                )
            }
        }

        val backend = try {
            backendFactory.create(
                callId = callId,
                peerAccountId = peerAccountId,
            )
        } catch (_: Exception) {
            // When creation fails, prepared stays null, so a later prepare can still succeed.
            return@withLock MediaE2eePrepareResult.Failed(
                code = "MEDIA_E2EE_BACKEND_CREATE_FAILED",
                retryable = false,
            )
        }

        prepared = PreparedCall(
            callId = callId,
            peerAccountId = peerAccountId,
            peerDeviceIds = exactPeerDevices.map { it.address.deviceId },
            trustLevel = trustLevel,
            backend = backend,
        )
        MediaE2eePrepareResult.Ready
    }

    override suspend fun installMediaKey(
        callId: CallId,
        key: CallMediaKey,
    ): MediaE2eeKeyInstallResult = mutex.withLock {
        val current = prepared ?: return@withLock MediaE2eeKeyInstallResult.Failed(
            code = "MEDIA_E2EE_NOT_PREPARED",
            retryable = false,
        )
        if (current.callId != callId) {
            return@withLock MediaE2eeKeyInstallResult.Failed(
                code = "MEDIA_E2EE_WRONG_CALL",
                retryable = false,
            )
        }
        if (current.active) {
            return@withLock MediaE2eeKeyInstallResult.Failed(
                code = "MEDIA_E2EE_ALREADY_ACTIVE",
                retryable = false,
            )
        }
        // A second install before activation returns Ready and drops the new key without sending
        // it to the backend.
        if (current.keyInstalled) {
            return@withLock MediaE2eeKeyInstallResult.Ready
        }

        // A wrong key size throws from require and is caught here. A backend that returns false or
        // throws also ends as KEY_INSTALL_FAILED, and keyInstalled stays false.
        val installed = try {
            key.withKey { bytes ->
                // Only 32-byte media keys are accepted.
                require(bytes.size == CallMediaKey.KEY_BYTES) { "Invalid media key size" }
                current.backend.installKey(bytes)
            }
        } catch (_: Exception) {
            false
        }

        if (!installed) {
            return@withLock MediaE2eeKeyInstallResult.Failed(
                code = "MEDIA_E2EE_KEY_INSTALL_FAILED",
                retryable = false,
            )
        }

        current.keyInstalled = true
        MediaE2eeKeyInstallResult.Ready
    }

    override suspend fun activateAfterTransportConnected(
        callId: CallId,
    ): MediaE2eeActivationResult = mutex.withLock {
        val current = prepared ?: return@withLock MediaE2eeActivationResult.Failed(
            code = "MEDIA_E2EE_NOT_PREPARED"
        )
        if (current.callId != callId) {
            return@withLock MediaE2eeActivationResult.Failed(
                code = "MEDIA_E2EE_WRONG_CALL"
            )
        }
        if (current.active) {
            return@withLock MediaE2eeActivationResult.Ready
        }
        if (!current.keyInstalled) {
            return@withLock MediaE2eeActivationResult.Failed(
                code = "MEDIA_E2EE_KEY_NOT_READY"
            )
        }

        // Cancellation is rethrown so that coroutine cancellation propagates instead of being
        // reported as an attach failure. Any other exception becomes a Failed result.
        when (
            val result = try {
                current.backend.attachAndEnable()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                FrameCryptorBackendActivationResult.Failed(
                    code = "MEDIA_E2EE_FRAMECRYPTOR_ATTACH_FAILED",
                    retryable = false,
                )
            }
        ) {
            FrameCryptorBackendActivationResult.Ready -> {
                current.active = true
                MediaE2eeActivationResult.Ready
            }

            is FrameCryptorBackendActivationResult.Failed -> {
                // The backend's own code is passed through, and active stays false, so activation
                // can be tried again on the same prepared call.
                MediaE2eeActivationResult.Failed(
                    code = result.code
                )
            }
        }
    }

    /**
     * Closing with no call or a different call id does nothing. The slot is cleared before the
     * backend closes, so it is freed even if backend.close throws, since runCatching swallows
     * that.
     */
    override suspend fun close(callId: CallId) {
        mutex.withLock {
            val current = prepared
            if (current == null || current.callId != callId) {
                return@withLock
            }
            prepared = null
            runCatching {
                current.backend.close()
            }
        }
    }

    /**
     * Returns the first failing code, or null when the input is valid, so the order of checks
     * decides which code is reported. For example, [2, 2] reports DUPLICATE_DEVICE, while [5, 2]
     * passes the duplicate check and reports NONCANONICAL_DEVICE_SET.
     */
    private fun validatePreparation(
        peerAccountId: String,
        exactPeerDevices: List<RecipientDeviceKeyBundle>,
    ): String? {
        if (peerAccountId.isBlank()) {
            return "MEDIA_E2EE_INVALID_PEER"
        }
        if (exactPeerDevices.isEmpty()) {
            return "MEDIA_E2EE_NO_PEER_DEVICES"
        }
        if (exactPeerDevices.size > MAX_PEER_DEVICES) {
            return "MEDIA_E2EE_TOO_MANY_PEER_DEVICES"
        }
        if (exactPeerDevices.any { device -> device.address.accountId.value != peerAccountId }) {
            return "MEDIA_E2EE_PEER_ACCOUNT_MISMATCH"
        }
        if (exactPeerDevices.any { device ->
                device.bundle.deviceId != device.address.deviceId
            }
        ) {
            return "MEDIA_E2EE_BUNDLE_DEVICE_MISMATCH"
        }
        if (exactPeerDevices.any { device -> device.bundle.identityKey.isEmpty() }) {
            return "MEDIA_E2EE_IDENTITY_KEY_MISSING"
        }
        val deviceIds = exactPeerDevices.map { device -> device.address.deviceId }
        if (deviceIds.distinct().size != deviceIds.size) {
            return "MEDIA_E2EE_DUPLICATE_DEVICE"
        }
        // The device set must be given in ascending device-id order.
        val sortedDeviceIds = deviceIds.sorted()
        if (deviceIds != sortedDeviceIds) {
            return "MEDIA_E2EE_NONCANONICAL_DEVICE_SET"
        }
        return null
    }

    /**
     * keyInstalled and active are the only mutable fields, and they change only while the mutex is
     * held. Matching in prepare compares fields one by one rather than using data-class equality.
     */
    private data class PreparedCall(
        val callId: CallId,
        val peerAccountId: String,
        val peerDeviceIds: List<Int>,
        val trustLevel: CallPeerTrustLevel,
        val backend: CallFrameCryptorBackend,
        var keyInstalled: Boolean = false,
        var active: Boolean = false,
    )

    private companion object {
        /**
         * This limit is checked before any per-device check, so 65 devices fail with
         * TOO_MANY_PEER_DEVICES whatever their content.
         */
        const val MAX_PEER_DEVICES = 64
    }
}
