/*
 * Tracks which of a verification challenge's expected device QR payloads have been scanned. The
 * from function builds the state from a challenge and rejects duplicate or unsupported payloads.
 * Each scan returns a result that holds a new immutable state, and callers must keep that state
 * for the next scan.
 */
package com.taltavex.feature.securitycenter

import com.taltavex.core.messaging.PeerDeviceVerificationChallenge
import com.taltavex.core.messaging.PeerVerificationChallenge

data class PeerVerificationScanState private constructor(
    private val expectedByDevice: Map<Int, String>,
    val scannedPayloads: Set<String>,
) {
    val expectedDeviceCount: Int
        get() = expectedByDevice.size

    val scannedDeviceCount: Int
        get() = scannedPayloads.size

    /**
     * True only when at least one device is expected and the scanned set equals all expected
     * payloads, so an empty challenge can never be confirmed.
     */
    val canConfirm: Boolean
        get() = expectedByDevice.isNotEmpty() &&
            scannedPayloads.size == expectedByDevice.size &&
            scannedPayloads == expectedByDevice.values.toSet()

    /**
     * A device id not in the map yields null, which is never in the scanned set, so unknown ids
     * report false.
     */
    fun isMatched(deviceId: Int): Boolean = expectedByDevice[deviceId] in scannedPayloads

    fun scan(rawPayload: String): PeerVerificationScanResult {
        if (rawPayload.isBlank() || !rawPayload.startsWith("ravenverify:v1:")) {
            return PeerVerificationScanResult.Rejected("UNSUPPORTED_VERIFICATION_QR")
        }
        // Matching is by exact payload text, so a payload that differs only in case or whitespace
        // is rejected as not in the current set.
        val device = expectedByDevice.entries.firstOrNull { it.value == rawPayload }
            ?: return PeerVerificationScanResult.Rejected("VERIFICATION_QR_NOT_IN_CURRENT_SET")
        if (rawPayload in scannedPayloads) {
            return PeerVerificationScanResult.AlreadyMatched(device.key, this)
        }
        return PeerVerificationScanResult.Matched(
            deviceId = device.key,
            state = copy(scannedPayloads = scannedPayloads + rawPayload),
        )
    }

    companion object {
        fun from(challenge: PeerVerificationChallenge?): PeerVerificationScanState {
            val devices = challenge?.devices.orEmpty()
            require(devices.map { it.deviceId }.distinct().size == devices.size) {
                "Verification UI challenge contains duplicate device ids"
            }
            require(devices.map { it.qrPayload }.distinct().size == devices.size) {
                "Verification UI challenge contains duplicate QR payloads"
            }
            require(devices.all { it.qrPayload.startsWith("ravenverify:v1:") }) {
                "Verification UI challenge contains unsupported QR payload"
            }
            return PeerVerificationScanState(
                expectedByDevice = devices.associate { it.deviceId to it.qrPayload },
                scannedPayloads = emptySet(),
            )
        }
    }
}
