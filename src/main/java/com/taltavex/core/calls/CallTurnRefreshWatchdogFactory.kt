/*
 * Builds a closable TURN refresh watchdog bound to a call runtime.
 */
package com.taltavex.core.calls

fun interface CallTurnRefreshWatchdogFactory {
    fun create(runtime: AutomaticMediaKeyCallRuntime): AutoCloseable
}
