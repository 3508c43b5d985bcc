/*
 * The validated parameters of one device link, all checked once during construction.
 */
package com.taltavex.core.network

data class DeviceLinkScope(
    val linkId: String,
    val accountId: String,
    val sourceDeviceId: Int,
    val targetDeviceId: Int,
    val expiresAtEpochMillis: Long,
    val directoryRevision: String,
    val protocolVersion: String = "RAVEN_DEVICE_LINK_V1"
) {
    init {
        // Only the V1 protocol string is accepted, so supplying any other version throws.
        require(
            protocolVersion == "RAVEN_DEVICE_LINK_V1" &&
                Regex("dlnk_[a-f0-9]{64}").matches(linkId)
        )
        // accountId must be 3 to 64 lowercase letters, digits or underscores, and the source and
        // target must be different positive ids.
        require(
            Regex("[a-z0-9_]{3,64}").matches(accountId) &&
                sourceDeviceId > 0 &&
                targetDeviceId > 0 &&
                targetDeviceId != sourceDeviceId
        )
        // The pattern admits 19-digit values beyond Long range, so the numeric parse is checked too.
        require(
            expiresAtEpochMillis > 0L &&
                Regex("0|[1-9][0-9]{0,18}").matches(directoryRevision) &&
                directoryRevision.toLongOrNull() != null
        )
    }
}
