/*
 * Adapts owner.awaitCacheWork into a suspending no-argument function returning its Boolean.
 */
package com.taltavex.app

internal class MediaMaintenanceAwaitCacheWork(
    private val owner: RuntimeMediaDraftOwner,
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = owner.awaitCacheWork()
}
