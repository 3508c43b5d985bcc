/*
 * Exposes the three enablement checks and the submit action for the incoming-call notification.
 */
package com.taltavex.app

internal interface IncomingCallNotificationSubmission {
    fun appNotificationsEnabled(): Boolean
    fun channelEnabled(): Boolean
    fun permissionGranted(): Boolean
    fun submit()
}
