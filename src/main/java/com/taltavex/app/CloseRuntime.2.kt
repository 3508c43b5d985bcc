package com.taltavex.app

/**
 * Thin suspend wrapper; all closing behavior lives in closeSafely.
 */
internal suspend fun closeRuntime(runtime: RavenRuntime) {
    runtime.closeSafely()
}
