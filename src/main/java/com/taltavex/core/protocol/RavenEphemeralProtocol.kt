/*
 * Holds the size, lifetime and prefix constants for ephemeral messages, and checks for canonical
 * random UUIDs.
 */
package com.taltavex.core.protocol

import java.util.UUID

object RavenEphemeralProtocol {
    const val OUTER_V2 = RavenE2eeProtocol.V2
    const val CONTROL_PREFIX = "RAVEN_EPHEMERAL_CONTROL_V1:"
    const val MAX_BODY_BYTES = 64 * 1024
    const val MAX_FRAME_BYTES = 72 * 1024
    const val MAX_POLICY_LIFETIME_MILLIS = 7L * 24 * 60 * 60 * 1000

    fun isLogicalId(value: String): Boolean =
        runCatching {
            val parsed = UUID.fromString(value)
            // Comparing toString rejects uppercase or loosely formatted input, and a parse failure
            // returns false.
            parsed.toString() == value && parsed.version() == 4 && parsed.variant() == 2
        }.getOrDefault(false)
}
