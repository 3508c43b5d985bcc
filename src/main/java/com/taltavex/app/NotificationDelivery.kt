package com.taltavex.app

internal fun submitIncomingCallNotification(port: IncomingCallNotificationSubmission): Boolean {
    try {
        if (!port.permissionGranted() || !port.appNotificationsEnabled() || !port.channelEnabled()) return false
        port.submit()
    } catch (_: SecurityException) {
        return false
    }
    return true
}
