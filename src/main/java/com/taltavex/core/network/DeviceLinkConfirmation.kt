/*
 * Builds and parses the text that binds a link id to the target key's SHA-256 digest in hex.
 */
package com.taltavex.core.network

data class DeviceLinkConfirmation(
    val linkId: String,
    val targetPublicKeySha256: String
) {
    init {
        // Only lowercase hex is accepted, so an uppercase digest fails.
        require(
            Regex("dlnk_[a-f0-9]{64}").matches(linkId) &&
                Regex("[a-f0-9]{64}").matches(targetPublicKeySha256)
        )
    }

    fun payload(): String =
        "ravendevicelink-confirm:v1:$linkId:$targetPublicKeySha256"

    companion object {
        /**
         * This reverses payload(). Any text that is not an entire match throws
         * IllegalStateException through error().
         */
        fun parse(payload: String): DeviceLinkConfirmation =
            Regex("ravendevicelink-confirm:v1:(dlnk_[a-f0-9]{64}):([a-f0-9]{64})")
                .matchEntire(payload)
                ?.let { DeviceLinkConfirmation(it.groupValues[1], it.groupValues[2]) }
                ?: error("Invalid device confirmation")
    }
}
