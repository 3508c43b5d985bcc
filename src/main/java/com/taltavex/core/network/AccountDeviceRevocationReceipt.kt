/*
 * Identifies one revoked device and the directory revision that comes with the revocation.
 */
package com.taltavex.core.network

data class AccountDeviceRevocationReceipt(
    val accountId: String,
    val deviceId: Int,
    val directoryRevision: String
)
