/*
 * Forwards the enabled flag to the application's black mode setting.
 */
package com.taltavex.app

internal suspend fun updateBlackMode(application: RavenApplication, enabled: Boolean) {
    application.blackMode.setEnabled(enabled)
}
