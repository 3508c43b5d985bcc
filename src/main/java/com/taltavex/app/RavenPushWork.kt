package com.taltavex.app

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

internal object RavenPushWork {
    const val SYNC = "raven-authenticated-push-sync"
    const val TOKEN = "raven-push-token-registration"
    const val RENEW = "raven-push-token-renewal"
    /**
     * Every push request waits for a connected network.
     */
    private val network = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    /**
     * With no push options, token registration and renewal are cancelled but a queued sync is left
     * alone. Otherwise KEEP leaves an existing daily renewal as it is, so repeated calls don't
     * restart its period.
     */
    fun reconcile(context: Context) {
        val work = WorkManager.getInstance(context)
        if (PushClientOptions.read() == null) {
            work.cancelUniqueWork(TOKEN)
            work.cancelUniqueWork(RENEW)
            return
        }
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
     * REPLACE cancels any pending or running sync in favour of this one. Expedited requests run as
     * normal work once the expedited quota is used up.
     */
    fun enqueueSync(context: Context, expedited: Boolean) {
        if (PushClientOptions.read() == null) return
        val builder = OneTimeWorkRequestBuilder<RavenPushSyncWorker>()
            .setConstraints(network)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
        if (expedited) builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        WorkManager.getInstance(context).enqueueUniqueWork(
            SYNC,
            ExistingWorkPolicy.REPLACE,
            builder.build()
        )
    }

    /**
     * REPLACE means only the newest registration request survives.
     */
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
