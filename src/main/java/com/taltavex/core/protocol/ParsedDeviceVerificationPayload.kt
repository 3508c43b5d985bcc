package com.taltavex.core.protocol

/**
 * Device verification parties together with the digest parsed alongside them.
 */
data class ParsedDeviceVerificationPayload(
    val parties: List<DeviceVerificationParty>,
    val digest: ByteArray,
)
