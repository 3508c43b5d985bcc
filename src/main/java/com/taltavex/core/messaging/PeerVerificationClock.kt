/*
 * Supplies the current wall-clock time in epoch milliseconds for peer verification code.
 */
package com.taltavex.core.messaging

internal object PeerVerificationClock : () -> Long {
    override fun invoke(): Long {
        return System.currentTimeMillis()
    }
}
