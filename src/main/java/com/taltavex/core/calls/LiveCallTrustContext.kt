/*
 * Records which peer devices were admitted to a live call, with their trust level and device-set
 * binding.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingAccountId

data class LiveCallTrustContext(
    val callId: CallId,
    val peerAccountId: MessagingAccountId,
    val admittedDeviceIds: List<Int>,
    val admittedTrust: CallPeerTrustLevel,
    val binding: CallPeerDeviceSetBinding,
) {
    /**
     * Device ids must be non-empty, ascending and duplicate-free; [3,1] or [1,1] throws
     * IllegalArgumentException, so callers sort first.
     */
    init { require(admittedDeviceIds.isNotEmpty()) { "Live call trust context needs peer devices" }; require(admittedDeviceIds == admittedDeviceIds.distinct().sorted()) { "Live call trust device ids must be canonical" } }
}
