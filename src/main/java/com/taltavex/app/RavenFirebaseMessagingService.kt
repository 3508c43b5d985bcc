/*
 * Receives Firebase Cloud Messaging callbacks and turns them into queued background work, doing
 * nothing while configuredOptions() returns null. handleIntent screens each raw intent before the
 * library parses it: only three actions pass, intents carrying notification-payload keys are
 * dropped, and data messages must satisfy acceptsPushWakeup. onMessageReceived repeats that check
 * on the parsed message. A new token schedules token work, and an accepted message or a
 * deleted-messages signal schedules a sync. The configuration and scheduling members are open so
 * subclasses can replace them.
 */
package com.taltavex.app

import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

open class RavenFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        if (configuredOptions() == null) return
        enqueueToken()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val options = configuredOptions() ?: return
        if (!acceptsPushWakeup(
                options = options,
                messageFrom = message.from,
                messageData = message.data,
                hasVisibleSystemNotification = message.notification != null,
            )
        ) return
        // Only a high-priority message asks for expedited work; normal priority gives a regular
        // sync.
        enqueueSync(expedited = message.priority == RemoteMessage.PRIORITY_HIGH)
    }

    override fun onDeletedMessages() {
        if (configuredOptions() == null) return
        enqueueSync(expedited = false)
    }

    override fun handleIntent(intent: Intent) {
        val options = configuredOptions() ?: return
        try {
            if (intent.action !in setOf(
                    "com.google.android.c2dm.intent.RECEIVE",
                    "com.google.firebase.messaging.RECEIVE_DIRECT_BOOT",
                    "com.google.firebase.messaging.NEW_TOKEN",
                )
            ) return
            // The extras are copied, so the removals below leave the incoming intent's bundle
            // untouched.
            val extras = Bundle(intent.extras ?: Bundle())
            // Any key with a notification-payload prefix stops the intent here, before the library
            // sees it.
            if (extras.keySet().any { it.startsWith("gcm.n.") || it.startsWith("gcm.notification.") }) {
                return
            }
            if (intent.action != "com.google.firebase.messaging.NEW_TOKEN") {
                // A missing message type is treated as an ordinary data message.
                val messageType = extras.getString("message_type") ?: "gcm"
                when (messageType) {
                    "gcm" -> {
                        val message = RemoteMessage(extras)
                        if (!acceptsPushWakeup(
                                options = options,
                                messageFrom = message.from,
                                messageData = message.data,
                                hasVisibleSystemNotification = message.notification != null,
                            )
                        ) return
                    }
                    "deleted_messages" -> Unit
                    else -> return
                }
            }
            extras.keySet().filter { it.startsWith("google.c.") }.forEach(extras::remove)
            super.handleIntent(Intent(intent).replaceExtras(extras))
        } catch (_: Exception) {
            // Any exception while screening or dispatching is swallowed, so the intent is dropped
            // without being processed.
            Unit
        }
    }

    internal open fun configuredOptions(): PushClientOptions? = PushClientOptions.read()

    internal open fun enqueueToken() {
        RavenPushWork.enqueueToken(this)
    }

    internal open fun enqueueSync(expedited: Boolean) {
        RavenPushWork.enqueueSync(this, expedited)
    }
}
