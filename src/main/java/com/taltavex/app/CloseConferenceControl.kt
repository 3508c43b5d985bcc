/*
 * Closes the conference control service and returns once its suspending close returns.
 */
package com.taltavex.app

import com.taltavex.core.calls.ConferenceControlService

internal suspend fun closeConferenceControl(service: ConferenceControlService) {
    service.close()
}
