/*
 * Holds one received call signal with its envelope id, its sender and its acceptance time.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

data class DurableIncomingCallSignal(
    val serverEnvelopeId: String,
    val sender: MessagingDeviceAddress,
    val frame: CallSignalingFrame,
    val acceptedAtEpochMillis: Long
)
