package com.taltavex.app

/**
 * Suspends while the given replacement runtime runs closeSafely, and adds no other steps.
 */
internal suspend fun closeReplacedRuntime(replacement: RavenRuntime) {
    replacement.closeSafely()
}
