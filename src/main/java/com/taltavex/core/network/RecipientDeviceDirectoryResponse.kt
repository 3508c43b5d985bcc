/*
 * An account's devices as listed by the directory, with an optional revision defaulting to null.
 */
package com.taltavex.core.network

data class RecipientDeviceDirectoryResponse(
    val accountId: String,
    val devices: List<RecipientDeviceDescriptor>,
    val directoryRevision: String? = null
)
