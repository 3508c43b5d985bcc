@file:JvmName("RavenPushWorkKt")

package com.taltavex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.work.ForegroundInfo
import com.taltavex.core.designsystem.RavenLanguage
import kotlinx.coroutines.flow.first

/**
 * Builds the notification for push work that runs in the foreground. Adding a RavenLanguage value
 * needs a branch here, because the when must cover every case.
 */
internal fun backgroundForegroundInfo(context: Context): ForegroundInfo {
    val manager = context.getSystemService(NotificationManager::class.java)
    val copy = when (RavenUiLanguage.read(context)) {
        RavenLanguage.ENGLISH -> "Checking incoming" to "Checking incoming"
        RavenLanguage.UKRAINIAN -> "Перевірка вхідних" to "Перевірка вхідних"
    }
    manager.createNotificationChannel(NotificationChannel(
        "raven-background-work",
        copy.first,
        NotificationManager.IMPORTANCE_LOW
    ))
    val notification = Notification.Builder(context, "raven-background-work")
        .setSmallIcon(R.drawable.raven_app_icon)
        .setContentTitle("RAVEN")
        .setContentText(copy.second)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setOngoing(true)
        .build()
    // The id is fixed, so every worker using this shares one notification.
    return ForegroundInfo(0x105F, notification)
}

/**
 * Throws PushRuntimeUnavailable on Failed. Returns null when there is no push endpoint or server
 * authorization is needed. Only otherwise, with transportRequired, does it wait for a READY
 * transport.
 */
internal suspend fun awaitPushRuntime(application: RavenApplication, transportRequired: Boolean): RavenRuntime? {
    application.ensureRuntime()
    // Wait until the runtime has failed or is ready enough for push work.
    val ready = application.runtimeStates.first {
        it is RavenRuntimeState.Failed || (
            it is RavenRuntimeState.Ready &&
                (it.runtime.requiresServerAuthorization ||
                    it.runtime.pushEndpointApi == null ||
                    !transportRequired ||
                    it.runtime.messagingTransportState == MessagingTransportState.READY)
            )
    }
    if (ready is RavenRuntimeState.Failed) throw PushRuntimeUnavailable()
    // first only matches Failed or Ready, so this cast holds.
    val runtime = (ready as RavenRuntimeState.Ready).runtime
    return runtime.takeUnless { it.pushEndpointApi == null || it.requiresServerAuthorization }
}
