/*
 * Builds a new cancellable HTTPS backend engine on every call.
 */
package com.taltavex.app

import com.taltavex.core.network.BackendHttpEngine
import com.taltavex.core.network.CancellableHttpsBackendEngine

fun createRavenBackendHttpEngine(): BackendHttpEngine {
    return CancellableHttpsBackendEngine()
}
