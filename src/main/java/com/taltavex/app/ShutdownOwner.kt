/*
 * Delegates to RavenCallRuntimeOwner's suspending shutdown under a private extension name.
 */
package com.taltavex.app

private suspend fun RavenCallRuntimeOwner.shutdownOwner() = shutdown()
