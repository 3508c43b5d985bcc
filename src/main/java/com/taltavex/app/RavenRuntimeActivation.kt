/*
 * Activates the runtime's services one at a time, skipping optional ones that are null, after
 * confirming the runtime is not closed.
 */
package com.taltavex.app

internal suspend fun RavenRuntime.activateServices() {
    check(!closed.get()) { "RUNTIME_CLOSED" }
    privacyControls?.reloadAfterPredecessor()
    chatFeatures?.activate()
    callHistory?.activate()
    conferenceControl?.activate()
    // A false result throws IllegalStateException, so no later service is activated.
    callRuntimeOwner?.also { owner ->
        check(owner.activate()) { "CALL_RUNTIME_CLOSED" }
    }
    check(mediaMaintenance.activate()) { "MEDIA_MAINTENANCE_CLOSED" }
    contentMaintenance?.also { maintenance ->
        check(maintenance.activate()) { "CONTENT_MAINTENANCE_CLOSED" }
    }
}
