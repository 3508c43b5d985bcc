/*
 * Builds and posts message notifications on one channel. The black-mode notification policy
 * decides between two forms. The anonymous form has a fixed title and text, is secret on the lock
 * screen, and is marked with a versioned extra. The preview form shows the sender and a message
 * count. Anonymous posts go straight to the NotificationManager, while preview posts go through a
 * per-package BlackModePrivateNotificationTracker. clearUnsafeMessageNotifications later passes
 * that tracker the active channel notifications that fail the anonymous check, together with a
 * cancel callback keyed by tag and id.
 */
package com.taltavex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import com.taltavex.core.designsystem.RavenLanguage
import com.taltavex.core.security.BlackModePrivateNotificationTracker

internal object RavenNotifications {
    // Extra that marks a notification posted with the anonymous presentation.
    private const val ANONYMOUS_PRESENTATION =
        "com.taltavex.app.black-message-presentation"
    /**
     * hasAnonymousPresentation accepts only this exact value, so changing it makes earlier
     * anonymous posts count as not anonymous.
     */
    private const val ANONYMOUS_PRESENTATION_VERSION = 1

    private const val CHANNEL_ID = "raven-secure-messages"
    /**
     * Keyed by package name and shared across calls. Access is guarded by synchronizing on the map
     * itself in privateTracker.
     */
    private val privateTrackers = mutableMapOf<String, BlackModePrivateNotificationTracker<Pair<String, Int>>>()

    /**
     * Calling this again with the same ID can update the name and description. The sound and
     * vibration from the first creation stay as they were.
     */
    fun ensureChannel(context: Context) {
        val language = RavenUiLanguage.read(context)
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
            .build()
        val channel = NotificationChannel(
            CHANNEL_ID,
            RavenUiText.MESSAGE_CHANNEL.text(language),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = RavenUiText.MESSAGE_CHANNEL_DESCRIPTION.text(language)
            enableVibration(true)
            setSound(sound, attributes)
        }
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    fun showIncomingMessage(
        context: Context,
        conversationId: String,
        senderName: String,
        newMessageCount: Int,
    ) = RavenBlackModeSettings.get(context).withNotificationPolicy { policy ->
        ensureChannel(context)
        val identity = MessageNotificationIdentity(conversationId)
        val intent = conversationIntent(context, identity)
        val pending = PendingIntent.getActivity(
            context,
            identity.requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val language = RavenUiLanguage.read(context)
        // With notificationPreview off, the anonymous form leaves out the sender name and the
        // message count.
        val anonymousPolicy = !policy.notificationPreview
        val notificationBody = if (anonymousPolicy) {
            RavenUiText.MESSAGE_SINGLE.text(language)
        } else {
            RavenUiText.messageBody(language, newMessageCount)
        }
        val builder = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(if (anonymousPolicy) "RAVEN" else senderName)
            .setContentText(notificationBody)
            .setCategory(Notification.CATEGORY_MESSAGE)
            // Anonymous notifications stay hidden on the lock screen.
            .setVisibility(
                if (anonymousPolicy) Notification.VISIBILITY_SECRET
                else Notification.VISIBILITY_PRIVATE,
            )
            .setAutoCancel(true)
            .setContentIntent(pending)
        // Only anonymous posts carry the marker extra that hasAnonymousPresentation looks for.
        if (anonymousPolicy) builder.setExtras(Bundle().apply {
            putInt(ANONYMOUS_PRESENTATION, ANONYMOUS_PRESENTATION_VERSION)
        })
        val notification = builder.build()
        // Previewing notifications are posted through the private tracker.
        val post = { context.getSystemService(NotificationManager::class.java).notify(identity.tag, 0, notification) }
        if (anonymousPolicy) post() else
            privateTracker(context).postPrivate(identity.tag to 0, post)
    }

    // Cancels active message notifications that lack the anonymous presentation.
    internal fun clearUnsafeMessageNotifications(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        var queryFailure: Exception? = null
        val activeIdentities = try {
            // The resulting (tag, id) list holds only this channel's notifications that fail the
            // anonymous check. Anonymous posts are never cancelled here.
            manager.activeNotifications
                .filter { notification ->
                    // Only Raven's message channel is considered.
                    notification.notification.channelId == CHANNEL_ID &&
                        !hasAnonymousPresentation(notification.notification)
                }
                .map { it.tag to it.id }
        } catch (exception: Exception) {
            // Still reconcile the tracker, then rethrow the failure.
            queryFailure = exception
            // If the query fails, the tracker still runs, but with no active identities.
            emptyList()
        }
        privateTracker(context)
            .clearUnsafe(activeIdentities) { (tag, id) -> manager.cancel(tag, id) }
        queryFailure?.let { throw it }
    }

    private fun privateTracker(context: Context): BlackModePrivateNotificationTracker<Pair<String, Int>> {
        synchronized(privateTrackers) {
            // Falls back to the given context when applicationContext is null. Both resolve to the
            // same package name, so they share one tracker.
            val packageName = (context.applicationContext ?: context).packageName
            return privateTrackers.getOrPut(packageName) { BlackModePrivateNotificationTracker() }
        }
    }

    private fun hasAnonymousPresentation(notification: Notification): Boolean = try {
        val extras = notification.extras
        // Every check must hold: secret visibility, the exact version extra, the title RAVEN, a
        // body equal to MESSAGE_SINGLE in any RavenLanguage, and no ticker text. For example, a
        // post made in one language still passes after the app language changes.
        notification.visibility == Notification.VISIBILITY_SECRET &&
            extras.getInt(ANONYMOUS_PRESENTATION, 0) == ANONYMOUS_PRESENTATION_VERSION &&
            extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == "RAVEN" &&
            // The body must be the anonymous text in one of the supported languages.
            enumValues<RavenLanguage>().any { language ->
                extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ==
                    RavenUiText.MESSAGE_SINGLE.text(language)
            } &&
            @Suppress("DEPRECATION")
            notification.tickerText == null
    } catch (_: Exception) {
        // Unreadable extras count as not anonymous.
        false
    }

    internal fun conversationIntent(
        context: Context,
        identity: MessageNotificationIdentity,
    ): Intent = Intent(context, MainActivity::class.java).apply {
        // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity instance instead of stacking a
        // new one.
        flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // A distinct data URI keeps each conversation's PendingIntent separate.
        data = Uri.Builder()
            .scheme("raven-notification")
            .authority("chat")
            .appendPath(identity.conversationId)
            .build()
        // The conversation id travels both in the data URI path and as a plain extra.
        putExtra("ravenConversationId", identity.conversationId)
    }
}
