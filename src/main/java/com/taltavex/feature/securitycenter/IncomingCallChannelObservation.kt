/*
 * Looks up a notification channel through the system NotificationManager and reduces it to coarse
 * priority and sound facts. A blank id, an absent service or any thrown exception gives Unknown,
 * while an id the system has no channel for gives Missing. incomingCallChannelReadiness then turns
 * these facts into notices.
 */
package com.taltavex.feature.securitycenter

import android.app.NotificationManager
import android.content.Context
import android.net.Uri

internal fun readIncomingCallChannel(context: Context, channelId: String?): IncomingCallChannelFacts {
    if (channelId.isNullOrBlank()) return IncomingCallChannelFacts.Unknown
    return try {
        val manager = context.getSystemService(NotificationManager::class.java)
            ?: return IncomingCallChannelFacts.Unknown
        val channel = manager.getNotificationChannel(channelId)
            ?: return IncomingCallChannelFacts.Missing
        // DEFAULT counts as reduced because only HIGH and MAX map to HIGH, and any other
        // importance value maps to UNKNOWN.
        val priority = when (channel.importance) {
            NotificationManager.IMPORTANCE_NONE -> IncomingCallChannelPriority.BLOCKED
            NotificationManager.IMPORTANCE_MIN,
            NotificationManager.IMPORTANCE_LOW,
            NotificationManager.IMPORTANCE_DEFAULT,
            -> IncomingCallChannelPriority.REDUCED
            NotificationManager.IMPORTANCE_HIGH,
            NotificationManager.IMPORTANCE_MAX,
            -> IncomingCallChannelPriority.HIGH
            else -> IncomingCallChannelPriority.UNKNOWN
        }
        // A failure to read the sound stays inside this block, so the priority is still reported.
        val sound = try {
            val configuredSound = channel.sound
            // Both a null sound and Uri.EMPTY mean the channel plays nothing.
            if (configuredSound == null || configuredSound == Uri.EMPTY) {
                IncomingCallChannelSound.SILENT
            } else {
                IncomingCallChannelSound.CONFIGURED
            }
        } catch (_: Exception) {
            IncomingCallChannelSound.UNKNOWN
        }
        IncomingCallChannelFacts.Present(priority, sound)
    } catch (_: Exception) {
        IncomingCallChannelFacts.Unknown
    }
}
