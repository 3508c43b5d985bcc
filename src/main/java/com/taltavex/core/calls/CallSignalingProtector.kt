package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceKeyBundle

/**
 * Protects one call signaling frame for one recipient device.
 */
interface CallSignalingProtector {
    /**
     * Failures come back as Rejected with a permanence flag.
     */
    suspend fun protect(
        frame: CallSignalingFrame,
        recipient: RecipientDeviceKeyBundle
    ): CallSignalingProtectionResult
}
