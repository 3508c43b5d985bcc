/*
 * Captures one reading of wall-clock and elapsed-realtime milliseconds, plus an optional boot
 * identity.
 */
package com.taltavex.core.messaging

data class MessageRetentionTimeObservation(
    val wallTimeMillis: Long,
    val elapsedRealtimeMillis: Long,
    val bootIdentity: String?,
)
