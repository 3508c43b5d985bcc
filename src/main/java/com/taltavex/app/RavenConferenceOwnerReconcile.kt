/*
 * Refreshes the owner's service first, then reconciles the owner.
 */
package com.taltavex.app

internal class RavenConferenceOwnerReconcile(
    private val owner: RavenConferenceOwner,
) {
    suspend fun invoke() {
        owner.service.refresh()
        owner.reconcile()
    }
}
