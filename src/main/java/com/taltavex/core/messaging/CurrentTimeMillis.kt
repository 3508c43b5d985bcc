/*
 * Exposes the system wall-clock time, in milliseconds, as a callable function.
 */
package com.taltavex.core.messaging

internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
