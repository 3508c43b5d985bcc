package com.taltavex.core.calls

/**
 * Local hangup result plus a peer notification that can be run only once.
 */
class PreparedCallHangup(
    val localResult: CallCoordinatorEventResult,
    notification: suspend () -> CallCoordinatorEventResult = { localResult }
) {
    private var pendingNotification: (suspend () -> CallCoordinatorEventResult)? = notification

    internal suspend fun notifyPeer(): CallCoordinatorEventResult {
        // Take and clear the notification under the lock so only one caller can get it; a second
        // call throws IllegalStateException.
        val notificationToRun = synchronized(this) {
            val notification = checkNotNull(pendingNotification) { "Hangup notification already consumed" }
            pendingNotification = null
            notification
        }
        // Runs outside the lock because a suspend call cannot run inside synchronized.
        return notificationToRun()
    }
}
