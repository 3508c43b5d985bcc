/*
 * Holds a nullable boot string with elapsed, effective and epoch values.
 */
package com.taltavex.core.messaging

data class RetentionClockAnchor(
    val boot: String?,
    val elapsed: Long,
    val effective: Long,
    val epoch: Long,
)
