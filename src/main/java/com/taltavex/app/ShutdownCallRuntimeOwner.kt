/*
 * Calls shutdown on the given call runtime owner and suspends until it returns.
 */
package com.taltavex.app

internal suspend fun shutdownCallRuntimeOwner(owner: RavenCallRuntimeOwner) {
    owner.shutdown()
}
