/*
 * Pairs a positive device id with its directory status.
 */
package com.taltavex.core.network

data class AccountDeviceEntry(val deviceId: Int, val status: DirectoryDeviceStatus) {
    init { require(deviceId > 0) }
}
