package com.taltavex.core.messaging

/**
 * Wall-clock epoch milliseconds; values can jump if the system clock changes.
 */
internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
