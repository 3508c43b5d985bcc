/*
 * Per-account hints pairing active and capable device ids with a directory revision.
 */
package com.taltavex.core.network

data class ContentCapabilityHints(
    val accountId: String,
    val directoryRevision: String,
    val activeDeviceIds: List<Int>,
    val capableDeviceIds: List<Int>,
)
