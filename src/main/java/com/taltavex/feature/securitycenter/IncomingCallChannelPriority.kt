/*
 * Lists the buckets that a channel's system importance is mapped into.
 */
package com.taltavex.feature.securitycenter

enum class IncomingCallChannelPriority {
    BLOCKED,
    REDUCED,
    HIGH,
    UNKNOWN,
}
