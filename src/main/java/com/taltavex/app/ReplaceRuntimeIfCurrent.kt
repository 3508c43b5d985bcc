package com.taltavex.app

import kotlinx.coroutines.sync.withLock

// Swaps in the replacement only while the expected runtime is still the ready one
// and the retirement is still current.
internal suspend fun RavenApplication.replaceRuntimeIfCurrent(
    expected: RavenRuntime,
    retirement: RuntimeAuthorizationRetirement,
    replacement: RavenRuntime,
): Boolean =
    runtimeMutex.withLock {
        val ready = runtimeState.value as? RavenRuntimeState.Ready ?: return@withLock false
        // Identity comparison, so only this exact runtime instance counts as expected.
        if (ready.runtime !== expected || !retirement.isCurrent()) return@withLock false
        // The replacement is committed only after both checks pass, while the mutex is held.
        if (!replacement.commitAuthorizationRetry(expected)) return@withLock false
        replaceRuntimeLocked(replacement)
    }
