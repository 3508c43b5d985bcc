/*
 * Runs the supplied suspending notification once in the caller's coroutine, passing through its
 * exceptions.
 */
package com.taltavex.core.calls

internal suspend fun runNotification(notification: suspend () -> Unit) {
    notification()
}
