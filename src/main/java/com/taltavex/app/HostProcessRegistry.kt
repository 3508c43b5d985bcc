package com.taltavex.app

/**
 * The runtime this process currently publishes as ready; the application registers it with each
 * state change, so a runtime can tell whether it is already in use before it opens as a
 * replacement.
 */
internal object HostProcessRegistry {
    @Volatile
    private var registered: RavenRuntime? = null

    fun register(runtime: RavenRuntime?) {
        registered = runtime
    }

    fun isRegistered(runtime: RavenRuntime): Boolean = registered === runtime
}
