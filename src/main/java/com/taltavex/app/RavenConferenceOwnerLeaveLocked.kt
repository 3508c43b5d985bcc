/*
 * Discards the owner's group, passing true, only while the captured group is still current.
 */
package com.taltavex.app

internal class RavenConferenceOwnerLeaveLocked(
    private val captured: RavenConferenceOwner.Group?,
    private val owner: RavenConferenceOwner,
) {
    suspend fun invoke() {
        val current = captured ?: return
        if (owner.group === current) owner.discardGroup(true)
    }
}
