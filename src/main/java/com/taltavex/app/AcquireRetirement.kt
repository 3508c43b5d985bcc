/*
 * Suspends to get an authorization retirement from the given runtime and returns its nullable
 * result unchanged.
 */
package com.taltavex.app

internal suspend fun acquireRetirement(runtime: RavenRuntime): RuntimeAuthorizationRetirement? =
    runtime.acquireAuthorizationRetirement()
