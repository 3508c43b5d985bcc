/*
 * Produces the device's push token as an opaque routing token, first making sure the default
 * Firebase app exists with the expected client options. Setup runs under one lock on the IO
 * dispatcher, and then the messaging Task is awaited as a suspending call.
 */
package com.taltavex.app

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.taltavex.core.network.PushRoutingToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal object RavenPushTokenSource {
    private val initialization = Any()

    suspend fun current(
        context: Context,
        options: PushClientOptions,
    ): PushRoutingToken = withContext(Dispatchers.IO) {
        // The lock keeps concurrent callers from both finding no default app and both trying to
        // initialize it.
        val messaging = synchronized(initialization) {
            val app = FirebaseApp.getApps(context)
                .filter { it.name == FirebaseApp.DEFAULT_APP_NAME }
                .singleOrNull()
                ?: FirebaseApp.initializeApp(
                    context,
                    FirebaseOptions.Builder()
                        .setApplicationId(options.applicationId)
                        .setApiKey(options.apiKey)
                        .setProjectId(options.projectId)
                        .setGcmSenderId(options.senderId)
                        .build(),
                )
            // A default app created earlier with other options fails here with
            // IllegalStateException, rather than issuing a token for the wrong project.
            check(
                app.options.applicationId == options.applicationId &&
                    app.options.apiKey == options.apiKey &&
                    app.options.projectId == options.projectId &&
                    app.options.gcmSenderId == options.senderId
            ) { "Push configuration mismatch" }

            app.setDataCollectionDefaultEnabled(false)
            FirebaseMessaging.getInstance().apply {
                setAutoInitEnabled(false)
                setDeliveryMetricsExportToBigQuery(false)
            }
        }

        // The listener runs on whichever thread completes the task. Once the coroutine is
        // cancelled the outcome is dropped, and any failed task becomes one generic error.
        val value = suspendCancellableCoroutine { continuation ->
            messaging.token.addOnCompleteListener(Runnable::run) { task ->
                if (!continuation.isActive) return@addOnCompleteListener
                if (task.isSuccessful) continuation.resume(task.result)
                else continuation.resumeWithException(IllegalStateException("Push token unavailable"))
            }
        }
        PushRoutingToken.opaque(value)
    }
}
