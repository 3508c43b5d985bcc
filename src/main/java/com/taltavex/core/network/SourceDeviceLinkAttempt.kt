/*
 * Checks every field of a device-link attempt when it is built, and prints no field values from
 * toString. The request and approval ids must be 8 to 128 characters of letters, digits,
 * underscore or hyphen.
 */
package com.taltavex.core.network

internal data class SourceDeviceLinkAttempt(
    val requestId: String,
    val directoryRevision: String,
    val secret: DeviceLinkSecret,
    val scope: DeviceLinkScope? = null,
    val approvalRequestId: String? = null,
    val approvalRevision: String? = null,
    val approvalFingerprint: String? = null
) {
    init {
        require(Regex("[a-zA-Z0-9_-]{8,128}").matches(requestId))
        // The revision must be "0" or a decimal with no leading zero, at most 19 digits, that also
        // fits in a Long. For example, "9999999999999999999" matches the pattern but fails
        // toLongOrNull.
        require(
            Regex("0|[1-9][0-9]{0,18}").matches(directoryRevision) &&
                directoryRevision.toLongOrNull() != null
        )
        // The three approval fields must be all set or all null; setting only some of them fails.
        require(
            listOf(approvalRequestId, approvalRevision, approvalFingerprint).let {
                it.all { value -> value == null } || it.all { value -> value != null }
            }
        )
        approvalRequestId?.let { require(Regex("[a-zA-Z0-9_-]{8,128}").matches(it)) }
        approvalRevision?.let {
            require(it.toLongOrNull() != null && Regex("0|[1-9][0-9]{0,18}").matches(it))
        }
        approvalFingerprint?.let { require(Regex("[a-f0-9]{64}").matches(it)) }
    }
    override fun toString() = "SourceDeviceLinkAttempt([REDACTED])"
}
