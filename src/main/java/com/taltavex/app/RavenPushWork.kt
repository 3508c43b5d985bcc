/*
 * Schedules push background work through WorkManager and gives the push workers a foreground
 * notification and a way to wait for the app runtime. The three scheduling calls first check
 * PushClientOptions.read(). When it returns null, reconcile cancels the token jobs and the enqueue
 * calls do nothing. Each request is keyed by a unique work name, so scheduling again replaces or
 * keeps one instance rather than stacking copies.
 */
@file:JvmName("RavenPushWorkKt")

package com.taltavex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.taltavex.core.designsystem.RavenLanguage
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first

internal object RavenPushWork {
    /**
     * Unique work names: each name holds at most one active request, and the REPLACE or KEEP
     * policy decides what a new request does to it.
     */
    const val SYNC = "raven-authenticated-push-sync"
    const val TOKEN = "raven-push-token-registration"
    const val RENEW = "raven-push-token-renewal"
    /**
     * Shared by every request here, so no job starts until a network connection is available.
     */
    private val network = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    /**
     * Using KEEP means repeated calls leave an existing daily renewal on its current schedule.
     * Without options, only TOKEN and RENEW are cancelled and SYNC is left as it is.
     */
    fun reconcile(context: Context) {
        val work = WorkManager.getInstance(context)
        if (PushClientOptions.read() == null) {
            work.cancelUniqueWork(TOKEN)
            work.cancelUniqueWork(RENEW)
            return
        }
        // Runs the same RavenPushTokenWorker as the one-time TOKEN job, once a day. Retries back
        // off exponentially, starting at 10 seconds.
        work.enqueueUniquePeriodicWork(
            RENEW,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<RavenPushTokenWorker>(1, TimeUnit.DAYS)
                .setConstraints(network)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * REPLACE cancels any pending or running sync, so a burst of calls ends with only the newest
     * request.
     */
    fun enqueueSync(context: Context, expedited: Boolean) {
        if (PushClientOptions.read() == null) return
        val builder = OneTimeWorkRequestBuilder<RavenPushSyncWorker>()
            .setConstraints(network)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
        // If the expedited quota is used up, the job runs as ordinary work instead of being
        // rejected.
        if (expedited) builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        WorkManager.getInstance(context).enqueueUniqueWork(
            SYNC,
            ExistingWorkPolicy.REPLACE,
            builder.build()
        )
    }

    fun enqueueToken(context: Context) {
        if (PushClientOptions.read() == null) return
        WorkManager.getInstance(context).enqueueUniqueWork(
            TOKEN,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<RavenPushTokenWorker>()
                .setConstraints(network)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .build()
        )
    }
}

/**
 * Creates or updates the low-importance channel on every call before building the ongoing
 * notification that ForegroundInfo needs.
 */
internal fun backgroundForegroundInfo(context: Context): ForegroundInfo {
    val manager = context.getSystemService(NotificationManager::class.java)
    // The when covers every language value, so adding a RavenLanguage value requires a new branch
    // here.
    val copy = when (RavenUiLanguage.read(context)) {
        RavenLanguage.RUSSIAN, RavenLanguage.ENGLISH -> "Checking incoming" to "Checking incoming"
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
    // A fixed id means repeated calls reuse one notification slot.
    return ForegroundInfo(0x105F, notification)
}

/**
 * Returns null when the ready runtime needs server authorization or has no push endpoint, and
 * throws PushRuntimeUnavailable on Failed. For example, with transportRequired true, an endpoint
 * set and no authorization needed, it keeps waiting until the messaging transport is READY.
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
    // The cast cannot fail, because the predicate accepts only Failed or Ready and Failed has
    // already thrown.
    val runtime = (ready as RavenRuntimeState.Ready).runtime
    return runtime.takeUnless { it.pushEndpointApi == null || it.requiresServerAuthorization }
}
