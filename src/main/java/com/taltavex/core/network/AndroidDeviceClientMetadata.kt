/*
 * Holds the app version and the OS and hardware details of the Android client.
 */
package com.taltavex.core.network

data class AndroidDeviceClientMetadata(
    val appVersionName: String,
    val appVersionCode: Long,
    val osApiLevel: Int,
    val manufacturer: String,
    val model: String
)
