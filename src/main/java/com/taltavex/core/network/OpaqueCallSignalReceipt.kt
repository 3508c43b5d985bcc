/*
 * Records server acceptance of an opaque call signal for one recipient device.
 */
package com.taltavex.core.network

data class OpaqueCallSignalReceipt(
    val serverEnvelopeId: String,
    val recipientDeviceId: Int,
    val acceptedAtEpochMillis: Long,
    val requestId: String?,
)
