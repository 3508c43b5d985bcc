/*
 * Supplies the current wall-clock time in epoch milliseconds through a plain function type.
 */
package com.taltavex.core.messaging

internal object LocalChatClock : () -> Long {
    override fun invoke(): Long {
        return System.currentTimeMillis()
    }
}
