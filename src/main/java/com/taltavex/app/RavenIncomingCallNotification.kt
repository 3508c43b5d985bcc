/*
 * Posts and cancels one incoming-call notification under a fixed ID, on a channel that is created
 * once and seeded from an older channel's user settings when that channel exists. show first
 * checks that the given lease is still the application's current incoming surface. It then passes
 * submitIncomingCallNotification an object that offers permission, app-level and channel checks
 * and a submit step. submit builds four PendingIntents keyed by the lease nonce, then notifies.
 * clear cancels the same ID, and any new post with that ID replaces the one already showing.
 */
package com.taltavex.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.taltavex.core.calls.CallMediaMode

internal object RavenIncomingCallNotification {
    /**
     * Used as the notification ID, and as the base for the PendingIntent request codes ID through
     * ID + 3 in submit.
     */
    private const val ID = 4103
    private const val LEGACY_CHANNEL = "raven_incoming_calls"
    private const val CHANNEL = "raven_incoming_calls_v2"

    val channelId: String get() = CHANNEL

    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Returns early once the channel exists, because the app cannot change a channel's sound,
        // vibration or importance after creation. The settings below apply only on first creation.
        if (manager.getNotificationChannel(CHANNEL) != null) return
        // The legacy channel, if present, supplies the user's earlier choices. It is read here but
        // not deleted.
        val previous = manager.getNotificationChannel(LEGACY_CHANNEL)
        val channel = NotificationChannel(CHANNEL, RavenUiText.INCOMING_CHANNEL.text(RavenUiLanguage.read(context)),
            previous?.importance ?: NotificationManager.IMPORTANCE_HIGH)
        // hasUserSetSound exists only from API 30 (R), so below that any legacy sound is kept.
        // Otherwise the legacy sound is copied only if the user changed it, and in every other
        // case the default ringtone with ringtone usage is set.
        val usesSystemSound = previous != null &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || previous.hasUserSetSound())
        channel.setSound(
            if (usesSystemSound) previous!!.sound else RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            if (usesSystemSound) previous!!.audioAttributes else AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )
        // Vibration defaults to on when there is no legacy channel. A legacy vibration pattern and
        // lock-screen visibility are carried over unchanged.
        channel.enableVibration(previous?.shouldVibrate() ?: true)
        previous?.vibrationPattern?.let(channel::setVibrationPattern)
        previous?.let { channel.lockscreenVisibility = it.lockscreenVisibility }
        manager.createNotificationChannel(channel)
    }

    fun show(
        context: Context,
        surface: IncomingCallSurfaceLease,
        foregroundSound: Boolean = false,
        fullScreen: Boolean = true,
    ): Boolean {
        val host = context.applicationContext as? IncomingCallSurfaceHost
        // Compares by identity. A stale lease returns false without posting, and so does an
        // application that is not an IncomingCallSurfaceHost, since host is null and null !==
        // surface.
        if (host?.incomingSurfaceLeases?.value !== surface) return false
        return submitIncomingCallNotification(
            object : IncomingCallNotificationSubmission {
                // Both are lazy, so the language and the manager are fetched only if a method that
                // needs them is actually called.
                private val language by lazy { RavenUiLanguage.read(context) }
                private val manager by lazy { context.getSystemService(NotificationManager::class.java) }
                // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so
                // earlier versions count as granted.
                override fun permissionGranted(): Boolean =
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED
                override fun appNotificationsEnabled(): Boolean = manager.areNotificationsEnabled()
                override fun channelEnabled(): Boolean {
                    // Creates the channel first so that a first call can find it. A channel the
                    // user has blocked (IMPORTANCE_NONE) reports as disabled.
                    ensureChannel(context)
                    val channel = manager.getNotificationChannel(CHANNEL) ?: return false
                    return channel.importance != NotificationManager.IMPORTANCE_NONE
                }
                override fun submit() {
                    val open = PendingIntent.getActivity(
                        context,
                        ID,
                        IncomingCallSurfaceIntents.open(context, surface.nonce),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    )
                    // open and openOnScreenOn wrap identical intents. Only the distinct request
                    // code keeps FLAG_UPDATE_CURRENT from merging them into one PendingIntent.
                    val openOnScreenOn = PendingIntent.getActivity(
                        context,
                        ID + 1,
                        IncomingCallSurfaceIntents.open(context, surface.nonce),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    )
                    val decline = PendingIntent.getActivity(
                        context,
                        ID + 2,
                        IncomingCallSurfaceIntents.decline(context, surface.nonce),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    )
                    val answer = PendingIntent.getActivity(
                        context,
                        ID + 3,
                        IncomingCallSurfaceIntents.answer(context, surface.nonce),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    )
                    // The video title is chosen only for AUDIO_VIDEO, and every other mode gets
                    // the audio title. setTimeoutAfter(45_000) removes the notification after 45
                    // seconds if nothing clears it first.
                    val builder = Notification.Builder(context, CHANNEL)
                        .setSmallIcon(R.drawable.raven_app_icon)
                        .setContentTitle(
                            (if (surface.mode == CallMediaMode.AUDIO_VIDEO) {
                                RavenUiText.INCOMING_VIDEO_NOTIFICATION
                            } else {
                                RavenUiText.INCOMING_AUDIO_NOTIFICATION
                            }).text(language),
                        )
                        .setContentText(RavenUiText.ACCEPT.text(language))
                        .setContentIntent(open)
                        .setCategory(Notification.CATEGORY_CALL)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setOngoing(true)
                        .setTimeoutAfter(45_000)
                    // With foregroundSound, the notification alerts only on its first post.
                    // Because it sits in a group with GROUP_ALERT_SUMMARY, this child's own alert
                    // is suppressed, and FLAG_INSISTENT is skipped below.
                    if (foregroundSound) builder.setOnlyAlertOnce(true).setGroup("raven_incoming_foreground").setGroupAlertBehavior(
                        Notification.GROUP_ALERT_SUMMARY,
                    )
                    // CallStyle exists from API 31 (S) and supplies its own answer and decline
                    // buttons. Explicit actions are therefore added only on older versions or when
                    // fullScreen is false.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && fullScreen) {
                        builder.setStyle(
                            Notification.CallStyle.forIncomingCall(
                                Person.Builder().setName("RAVEN").setImportant(true).build(),
                                decline,
                                answer,
                            ).setIsVideo(surface.mode == CallMediaMode.AUDIO_VIDEO),
                        )
                    } else {
                        builder.addAction(
                            Notification.Action.Builder(0, RavenUiText.ACCEPT.text(language), answer).build(),
                        )
                        builder.addAction(
                            Notification.Action.Builder(0, RavenUiText.DECLINE.text(language), decline).build(),
                        )
                    }
                    // The true argument marks the full-screen intent as high priority.
                    if (fullScreen) builder.setFullScreenIntent(openOnScreenOn, true)
                    val notification = builder.build()
                    // FLAG_INSISTENT repeats the sound until the notification is cancelled or
                    // opened. It is set on the built notification because Notification.Builder has
                    // no setter for it.
                    if (!foregroundSound) notification.flags = notification.flags or
                        Notification.FLAG_INSISTENT
                    manager.notify(ID, notification)
                }
            },
        )
    }

    fun clear(context: Context) {
        // Cancels by ID without a tag, matching the untagged notify in submit.
        context.getSystemService(NotificationManager::class.java).cancel(ID)
    }
}
