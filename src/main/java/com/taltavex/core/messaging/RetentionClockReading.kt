/*
 * Pairs a retention clock anchor with its canPrepare flag.
 */
package com.taltavex.core.messaging

data class RetentionClockReading(val anchor: RetentionClockAnchor, val canPrepare: Boolean)
