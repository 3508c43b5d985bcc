/*
 * Keeps at most one group-invitation notification per package name, showing the first invitation
 * not yet accepted. update posts, replaces or cancels it under one lock, and uses the posted map
 * to avoid reposting the same invitation ID. clear drops the record and always cancels. The text
 * follows the UI language, and a tap opens MainActivity with a raven-notification URI whose path
 * is the invitation ID. The black-mode notification policy picks private or secret lock-screen
 * visibility.
 */
package com.taltavex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.taltavex.core.designsystem.RavenLanguage
import com.taltavex.core.messaging.GroupChatState
import com.taltavex.core.security.SecurityPolicy

/**
 * Posts a single notification for the first pending group invitation.
 */
object RavenGroupInvitationNotifications {
    private const val CHANNEL = "raven-group-invitations-v1"
    private const val TAG = "raven-group-invitation"
    private val lock = Any()
    /**
     * Maps a package name to the invitation ID last posted for it. An entry is written only after
     * notify returns, so a failed post is retried on the next update.
     */
    private val posted = HashMap<String, String>()

    fun update(context: Context, state: GroupChatState) {
        synchronized(lock) {
            val manager = context.getSystemService(NotificationManager::class.java)
            val invitation = state.invitations.firstOrNull { !it.accepted }
            if (invitation == null) {
                // Cancels only when a post was recorded, so repeated updates without an invitation
                // do nothing.
                if (posted.remove(context.packageName) != null) manager.cancel(TAG, 0)
                return
            }
            val invitationKey = invitation.invitationId.toString()
            // The same invitation is already shown, so this returns before re-alerting or
            // rebuilding anything.
            if (posted[context.packageName] == invitationKey) return
            val english = RavenUiLanguage.read(context) == RavenLanguage.ENGLISH
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    if (english) "Group invitations" else "Запрошення до груп",
                    NotificationManager.IMPORTANCE_DEFAULT,
                ).apply {
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                },
            )
            val intent = Intent(context, MainActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already at the top of its task
                // instead of stacking a new one.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                data = Uri.Builder().scheme("raven-notification").authority("group").appendPath(invitationKey).build()
            }
            val content = PendingIntent.getActivity(
                context,
                0x220,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // If the settings cannot be read, nothing is posted and nothing is recorded, so a
            // later update tries again.
            val blackMode = try {
                RavenBlackModeSettings.get(context)
            } catch (_: SecurityException) {
                return
            }
            // Previews off gives VISIBILITY_SECRET. The timeout is the time left until expiry,
            // with a minimum of 1 ms. An invitation expiring in 90 s gives 90000, and an already
            // expired one gives 1, so it vanishes at once.
            val notify: (SecurityPolicy) -> Unit = { policy ->
                manager.notify(
                    TAG,
                    0,
                    Notification.Builder(context, CHANNEL)
                        .setSmallIcon(android.R.drawable.ic_dialog_email)
                        .setContentTitle("RAVEN")
                        .setContentText(
                            if (english) "Group invitation. Open RAVEN to review."
                            else "Запрошення до групи. Відкрийте RAVEN для перегляду.",
                        )
                        .setVisibility(if (policy.notificationPreview) Notification.VISIBILITY_PRIVATE else Notification.VISIBILITY_SECRET)
                        .setCategory(Notification.CATEGORY_MESSAGE)
                        .setContentIntent(content)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setTimeoutAfter((invitation.expiresAtEpochMillis - System.currentTimeMillis()).coerceAtLeast(1))
                        .build(),
                )
            }
            try {
                blackMode.withNotificationPolicy(notify)
                posted[context.packageName] = invitationKey
            } catch (_: SecurityException) {
                // The prompt is skipped when posting is not permitted.
            }
        }
    }

    /**
     * Forgetting the record means the next update posts again, even for the same invitation.
     */
    fun clear(context: Context) {
        synchronized(lock) {
            posted.remove(context.packageName)
            context.getSystemService(NotificationManager::class.java).cancel(TAG, 0)
        }
    }
}
