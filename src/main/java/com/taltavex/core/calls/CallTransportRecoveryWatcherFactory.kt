/*
 * Builds a transport recovery watcher bound to a given call runtime.
 */
package com.taltavex.core.calls

fun interface CallTransportRecoveryWatcherFactory {
    fun create(runtime: AutomaticMediaKeyCallRuntime): CallTransportRecoveryWatcher
}
