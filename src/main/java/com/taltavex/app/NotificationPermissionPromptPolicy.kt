package com.taltavex.app

import java.util.concurrent.CancellationException

internal class NotificationPermissionPromptPolicy(
    private val wasHandled: () -> Boolean,
    private val persistHandled: () -> Boolean,
) {
    fun claimAutomaticRequest(sdk: Int, granted: Boolean, previousDenial: Boolean): Boolean {
        if (sdk < TIRAMISU) return false
        return synchronized(monitor) {
            try {
                !wasHandled() && persistHandled() && !granted && !previousDenial
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
        }
    }
    companion object {
        const val KEY: String = "notificationPermissionHandled"
        private const val TIRAMISU = 33
        private val monitor = Any()
    }
}
