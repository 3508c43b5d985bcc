/*
 * Holds an account's device directory, with checks on bounds and consistency when it is built.
 */
package com.taltavex.core.network

data class AccountDevicesSnapshot(
    val accountId: String,
    val currentDeviceId: Int,
    val directoryRevision: String,
    val devices: List<AccountDeviceEntry>
) {
    init {
        require(accountId.isNotBlank() && accountId.length <= 128 && currentDeviceId > 0)
        require(isAccountDirectoryRevision(directoryRevision))
        require(devices.isNotEmpty() && devices.size <= 256)
        require(devices.map { it.deviceId }.distinct().size == devices.size)
        // singleOrNull gives null when the device is absent, so the check passes only if the
        // current device is listed and ACTIVE.
        val current = devices.singleOrNull { it.deviceId == currentDeviceId }
        require(current?.status == DirectoryDeviceStatus.ACTIVE)
    }
}
