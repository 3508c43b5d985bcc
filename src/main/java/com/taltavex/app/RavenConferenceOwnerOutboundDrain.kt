/*
 * Asks the owner's service to drain controls when invoked.
 */
package com.taltavex.app

internal class RavenConferenceOwnerOutboundDrain(
    private val owner: RavenConferenceOwner,
) {
    suspend fun invoke() {
        owner.service.drainControls()
    }
}
