/*
 * Pairs a device id with the descriptor of its hardware key.
 */
package com.taltavex.core.identity

import com.taltavex.core.model.DeviceId

data class DeviceIdentity(
    val deviceId: DeviceId,
    val key: HardwareKeyDescriptor,
)
