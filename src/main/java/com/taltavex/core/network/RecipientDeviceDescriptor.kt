/*
 * One device of an account, identified by number, with its directory status.
 */
package com.taltavex.core.network

data class RecipientDeviceDescriptor(
    val accountId: String,
    val deviceId: Int,
    val status: DirectoryDeviceStatus
)
