package com.taltavex.app

import android.os.Build
import java.util.concurrent.CancellationException

internal class NotificationPermissionPromptPolicy(
    private val wasHandled: () -> Boolean,
    private val persistHandled: () -> Boolean,
) {
    fun claimAutomaticRequest(sdk: Int, granted: Boolean, previousDenial: Boolean): Boolean {
        if (sdk < Build.VERSION_CODES.TIRAMISU) return false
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
        private val monitor = Any()
    }
}
