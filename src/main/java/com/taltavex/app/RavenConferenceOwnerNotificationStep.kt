/*
 * Wraps a suspend callback so it can be passed as a method reference.
 */
package com.taltavex.app

internal class RavenConferenceOwnerNotificationStep(
    private val notification: suspend () -> Unit,
) {
    suspend fun invoke() {
        notification()
    }
}
