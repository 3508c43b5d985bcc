/*
 * Plays a looping incoming-call ring under transient audio focus, and decides whether such an
 * alert may be posted or may sound at all. start checks the policy, reads the sound set on the
 * call notification channel, requests focus, prepares a MediaPlayer and schedules a 45-second
 * stop. The player, the focus request and the closed flag are shared by start, close, the
 * focus-loss listener, the error listener and the timeout. Once close has run, the object cannot
 * ring again.
 */
@file:JvmName("AndroidIncomingCallRingtoneKt")

package com.taltavex.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat

/** Plays the user's selected incoming-call ring sound only while the alert is active. */
class AndroidIncomingCallRingtone(context: Context) : IncomingCallRingtone {
    private val context = context
    private val audio = this.context.getSystemService(AudioManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted on the main looper by start with a delay of 45_000 ms, so a ring that nobody answers
     * still stops and gives up audio focus.
     */
    private val timeout = Runnable { close() }

    private var player: MediaPlayer? = null
    private var focus: AudioFocusRequest? = null
    /**
     * Set only by close and never reset, so any later start returns false at once.
     */
    private var closed = false

    override fun start(): Boolean {
        if (closed) return false
        val policy = incomingCallAlertPolicy(context)
        if (!policy.soundAllowed) return false
        val manager = context.getSystemService(NotificationManager::class.java)
        // If the channel is missing or has no sound, there is no ring, even though the policy
        // allowed sound.
        val sound = manager.getNotificationChannel(RavenIncomingCallNotification.channelId)
            ?.sound
            ?: return false
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attributes)
            .setOnAudioFocusChangeListener { if (it < 0) close() }
            .build()
        // Stored before the request is made, so close can abandon it even when focus is denied.
        focus = request
        if (audio.requestAudioFocus(request) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            close()
            return false
        }
        // Fall back to the bundled ring sound when the channel sound cannot be prepared.
        val created = runCatching {
            MediaPlayer().also {
                // Assigned before setup, so a failing setDataSource or prepare still leaves the
                // player reachable for release in getOrElse.
                player = it
                it.setAudioAttributes(attributes)
                it.setDataSource(context, sound)
                it.prepare()
            }
        }.getOrElse {
            runCatching { player?.release() }
            player = null
            // If the bundled sound also fails, MediaPlayer.create returns null, and the elvis
            // branch closes and reports false.
            MediaPlayer.create(
                context,
                R.raw.raven_incoming_ring,
                attributes,
                AudioManager.AUDIO_SESSION_ID_GENERATE,
            )
        } ?: run {
            close()
            return false
        }
        player = created
        // An exception from looping, listener setup or start closes everything and reports false,
        // so focus is not kept without playback.
        return try {
            created.isLooping = true
            created.setOnErrorListener { _, _, _ ->
                close()
                true
            }
            created.start()
            handler.postDelayed(timeout, 45_000L)
            true
        } catch (_: Exception) {
            close()
            false
        }
    }

    /**
     * Idempotent. Each teardown step runs in its own runCatching, so a failing stop still lets
     * release and abandonment of focus happen.
     */
    override fun close() {
        if (closed) return
        closed = true
        handler.removeCallbacks(timeout)
        val currentPlayer = player
        player = null
        runCatching { currentPlayer?.stop() }
        runCatching { currentPlayer?.release() }
        val currentFocus = focus
        focus = null
        currentFocus?.let { runCatching { audio.abandonAudioFocusRequest(it) } }
    }

}

/**
 * notificationAllowed needs the POST_NOTIFICATIONS permission (checked only from Android 13),
 * notifications enabled, and a channel that is not IMPORTANCE_NONE. soundAllowed also needs
 * importance of at least DEFAULT, a channel sound that is not silent, a normal ringer, a ring
 * volume above 0, the ALL interruption filter and a normal audio mode.
 */
internal fun incomingCallAlertPolicy(context: Context): IncomingCallAlertPolicy = try {
    val manager = context.getSystemService(NotificationManager::class.java)
    val audio = context.getSystemService(AudioManager::class.java)
    val channel = manager.getNotificationChannel(RavenIncomingCallNotification.channelId)
    val notificationGranted = (
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) &&
        manager.areNotificationsEnabled() &&
        channel != null &&
        channel.importance != NotificationManager.IMPORTANCE_NONE
    val sound = channel?.sound
    // True only when the channel sound is a default-ringtone alias and the actual default for its
    // type is unset, which counts as silence.
    val defaultRepresentsSilence = sound?.let {
        RingtoneManager.isDefault(it) &&
            RingtoneManager.getActualDefaultRingtoneUri(
                context,
                RingtoneManager.getDefaultType(it),
            ) == null
    } == true
    val impactAllowed = notificationGranted &&
        channel != null &&
        channel.importance >= NotificationManager.IMPORTANCE_DEFAULT &&
        sound != null &&
        !defaultRepresentsSilence &&
        audio.ringerMode == AudioManager.RINGER_MODE_NORMAL &&
        audio.getStreamVolume(AudioManager.STREAM_RING) > 0 &&
        manager.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL &&
        audio.mode == AudioManager.MODE_NORMAL
    IncomingCallAlertPolicy(
        notificationAllowed = notificationGranted,
        soundAllowed = impactAllowed,
        soundIdentity = sound?.toString(),
    )
} catch (_: Exception) {
    // Any exception while reading the system state denies both the notification and the sound.
    IncomingCallAlertPolicy(notificationAllowed = false, soundAllowed = false, soundIdentity = null)
}
