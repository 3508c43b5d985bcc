/*
 * Records a server acknowledgement of one opaque call signal; requestId is optional.
 */
package com.taltavex.core.network

data class OpaqueCallSignalAckReceipt(
    val serverEnvelopeId: String,
    val acknowledgedAtEpochMillis: Long,
    val requestId: String?,
)
