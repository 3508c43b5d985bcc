/*
 * Rebuilds a stored traversal row into a checkpoint, but only if its format fields are valid and
 * its backend profile matches the expected one; otherwise it throws IllegalStateException.
 */
package com.taltavex.core.network

data class IncomingCiphertextTraversalRecord(
    val singletonId: Long,
    val endpointUrl: String,
    val accountId: String,
    val deviceId: Long,
    val ownerId: String,
    val revision: Long,
    val cursor: String?,
    val formatVersion: Long,
    val typesValid: Boolean,
) {
    fun decode(expected: BackendProfileBinding): IncomingCiphertextTraversalCheckpoint {
        // deviceId must be a positive value that fits in an Int, so the toInt() call below cannot
        // truncate it.
        check(
            typesValid &&
                singletonId == 1L &&
                formatVersion == 1L &&
                deviceId in 1L..Int.MAX_VALUE.toLong(),
        ) { "Invalid message traversal storage format" }
        val profile = BackendProfileBinding.create(endpointUrl, accountId, deviceId.toInt())
        // The rebuilt profile must keep the stored strings exactly as they were.
        check(
            profile.endpointUrl == endpointUrl &&
                profile.accountId == accountId &&
                profile == expected,
        ) { "Message traversal belongs to a different backend profile" }
        return IncomingCiphertextTraversalCheckpoint(ownerId, revision, cursor)
    }
}
