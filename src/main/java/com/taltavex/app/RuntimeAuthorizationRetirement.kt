/*
 * Defines two suspending operations for implementers: a Boolean currency check and a release.
 */
package com.taltavex.app

interface RuntimeAuthorizationRetirement {
    suspend fun isCurrent(): Boolean
    suspend fun release()
}
