package com.taltavex.app

/**
 * Suspends while the given runtime runs closeSafely, and adds no other steps here.
 */
internal suspend fun closeRuntime(runtime: RavenRuntime) {
    runtime.closeSafely()
}
