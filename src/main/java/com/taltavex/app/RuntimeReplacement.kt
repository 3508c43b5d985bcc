package com.taltavex.app

import kotlinx.coroutines.sync.withLock

internal suspend fun RavenApplication.replaceRuntimeIfCurrent(
    current: RavenRuntime,
    replacement: RavenRuntime,
) {
    runtimeMutex.withLock {
        val ready = runtimeState.value as? RavenRuntimeState.Ready
        // Swap only if current is still the ready runtime, server authorization is not dropped,
        // and the replacement's authorization is current.
        if (
            ready?.runtime !== current ||
            (current.requiresServerAuthorization && !replacement.requiresServerAuthorization) ||
            !replacement.authorizationIsCurrent()
        ) {
            replacement.closeSafely()
            return
        }
        replaceRuntimeLocked(replacement)
    }
}
