/*
 * Runs the notification callback only through the owner's operations.runIfOpen gate.
 */
package com.taltavex.app

internal class RavenConferenceOwnerAggregate(
    private val owner: RavenConferenceOwner,
    private val notification: suspend () -> Unit,
) {
    suspend fun invoke() {
        owner.operations.runIfOpen(RavenConferenceOwnerNotificationStep(notification)::invoke)
    }
}
