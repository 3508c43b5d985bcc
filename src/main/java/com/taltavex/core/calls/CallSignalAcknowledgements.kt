package com.taltavex.core.calls

/** Upper bound on how long a call acknowledgement audit is retained. */
const val MAX_CALL_ACK_RETENTION_MILLIS: Long = 3L * 60L * 1_000L

/**
 * Caps expiry at three minutes past now. For example, now 1000 and outer 500000 give 181000.
 */
fun boundedCallAuditExpiry(
    now: Long,
    outerExpiry: Long,
): Long {
    require(now > 0L) { "Invalid call audit clock" }
    val retentionLimit =
        Math.addExact(now, MAX_CALL_ACK_RETENTION_MILLIS)
    val expiry = minOf(outerExpiry, retentionLimit)
    require(expiry > 0L) { "Invalid call audit expiry" }
    return expiry
}
