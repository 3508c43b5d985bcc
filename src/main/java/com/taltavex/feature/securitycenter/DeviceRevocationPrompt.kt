package com.taltavex.feature.securitycenter

import com.taltavex.core.network.AccountDevicesSnapshot

/**
 * Keeps the chosen device id together with the snapshot it was picked from.
 */
private data class DeviceRevocationPrompt(
    val snapshot: AccountDevicesSnapshot,
    val deviceId: Int,
)
