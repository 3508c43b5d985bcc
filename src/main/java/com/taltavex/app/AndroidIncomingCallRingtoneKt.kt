@file:JvmName("AndroidIncomingCallRingtoneKt")

package com.taltavex.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Any exception while reading system services yields a policy allowing neither notification nor
 * sound.
 */
fun incomingCallAlertPolicy(context: Context): IncomingCallAlertPolicy = try {
    val manager = context.getSystemService(NotificationManager::class.java)
    val audio = context.getSystemService(AudioManager::class.java)
    val channel = manager.getNotificationChannel(RavenIncomingCallNotification.channelId)
    // POST_NOTIFICATIONS is only checked from API 33 (Tiramisu); earlier versions count as
    // granted.
    val notificationGranted = (
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) &&
        manager.areNotificationsEnabled() &&
        channel != null &&
        channel.importance != NotificationManager.IMPORTANCE_NONE
    val sound = channel?.sound
    // A channel sound that is a default URI counts as silence when the device's actual default for
    // that type is unset.
    val defaultRepresentsSilence = sound?.let {
        RingtoneManager.isDefault(it) &&
            RingtoneManager.getActualDefaultRingtoneUri(
                context,
                RingtoneManager.getDefaultType(it),
            ) == null
    } == true
    // Sound also requires normal ringer mode, a nonzero ring volume, no interruption filter and
    // audio mode MODE_NORMAL.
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
        ringSoundUri = sound?.toString(),
    )
} catch (_: Exception) {
    IncomingCallAlertPolicy(notificationAllowed = false, soundAllowed = false, ringSoundUri = null)
}
