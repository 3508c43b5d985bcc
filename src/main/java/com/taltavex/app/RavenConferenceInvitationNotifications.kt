/*
 * Posts or withdraws one high-importance notification for the first pending conference join
 * invitation in a ConferenceControlState, always under the same tag and id 0, so each new
 * notification replaces the last. A lock guards the per-package record of the last posted
 * invitation id. update reads that record to skip duplicates and writes it only after a successful
 * post. clear drops the record and cancels the notification.
 */
package com.taltavex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.taltavex.core.calls.ConferenceControlState
import com.taltavex.core.calls.ConferenceInviteKind
import com.taltavex.core.designsystem.RavenLanguage

internal object RavenConferenceInvitationNotifications {
    private const val CHANNEL = "raven-conference-invitations-v1"
    private const val TAG = "raven-conference-invitation"
    private val lock = Any()

    // Last posted invitation id per package, so the same invitation is not posted twice.
    private val posted = HashMap<String, String>()

    fun update(context: Context, state: ConferenceControlState) {
        synchronized(lock) {
            // Only the first JOIN invitation not yet accepted counts; any later ones wait until it
            // is accepted or removed.
            val invitation = state.invitations.firstOrNull { it.kind == ConferenceInviteKind.JOIN && !it.accepted }
            val manager = context.getSystemService(NotificationManager::class.java)
            if (invitation == null) {
                // Cancels only when an id was recorded, so repeated empty states do nothing.
                if (posted.remove(context.packageName) != null) manager.cancel(TAG, 0)
                return
            }
            val identity = invitation.invitationId.toString()
            // The same id as the last successful post changes nothing; a different id overwrites
            // the shown notification because tag and id stay the same.
            if (posted[context.packageName] == identity) return
            val english = RavenUiLanguage.read(context) == RavenLanguage.ENGLISH
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    if (english) "Conference invitations" else "Запрошення до конференції",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    enableVibration(true)
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                },
            )
            val open = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                // The invitation id in the data URI makes each intent distinct, so request code
                // 543 yields a separate PendingIntent per invitation.
                data = Uri.Builder().scheme("raven-notification").authority("conference").appendPath(identity).build()
            }
            val pending = PendingIntent.getActivity(context, 543, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val authorized = try {
                RavenBlackModeSettings.get(context)
            } catch (_: SecurityException) {
                // Returns without recording the id, so a later update tries again.
                return
            }
            val published = try {
                authorized.withNotificationPolicy {
                    manager.notify(
                        TAG,
                        0,
                        Notification.Builder(context, CHANNEL)
                            .setSmallIcon(android.R.drawable.sym_call_incoming)
                            .setContentTitle("RAVEN")
                            .setContentText(
                                if (english) "Conference invitation. Open RAVEN to review."
                                else "Запрошення до конференції. Відкрийте RAVEN для перегляду.",
                            )
                            .setVisibility(
                                if (it.notificationPreview) {
                                    Notification.VISIBILITY_PRIVATE
                                } else {
                                    Notification.VISIBILITY_SECRET
                                },
                            )
                            .setCategory(Notification.CATEGORY_CALL)
                            .setContentIntent(pending)
                            .setAutoCancel(true)
                            .setOnlyAlertOnce(true)
                            .setTimeoutAfter((invitation.expiresAtEpochMillis - System.currentTimeMillis()).coerceAtLeast(1L))
                            .build(),
                    )
                }
                true
            } catch (_: SecurityException) {
                false
            }
            // Because the id is recorded only on success, the next update retries a denied post
            // for the same invitation.
            if (published) posted[context.packageName] = identity
        }
    }

    /**
     * Forgets the recorded id, so the next update posts again even for the same invitation.
     */
    fun clear(context: Context) {
        synchronized(lock) {
            posted.remove(context.packageName)
            context.getSystemService(NotificationManager::class.java).cancel(TAG, 0)
        }
    }
}
