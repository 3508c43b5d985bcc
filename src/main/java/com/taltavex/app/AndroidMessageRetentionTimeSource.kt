/*
 * Takes one reading of the wall clock, the elapsed-realtime clock and the device boot count.
 * Retention logic can use these to relate wall time to time since boot and to tell boots apart.
 */
package com.taltavex.app

import android.content.ContentResolver
import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import com.taltavex.core.messaging.MessageRetentionTimeObservation
import com.taltavex.core.messaging.MessageRetentionTimeSource

/** Provides wall and monotonic clocks plus a boot identity for message retention. */
class AndroidMessageRetentionTimeSource(context: Context) :
    MessageRetentionTimeSource {
    private val resolver = context.applicationContext.contentResolver

    override fun observe(): MessageRetentionTimeObservation = MessageRetentionTimeObservation(
        wallTimeMillis = System.currentTimeMillis(),
        elapsedRealtimeMillis = SystemClock.elapsedRealtime(),
        bootIdentity = try {
            // The boot count is kept only if it parses as a non-negative Long whose decimal form
            // equals the raw text, so "007" or "+7" give null. A kept value is prefixed with
            // "android-boot:".
            Settings.Global.getString(resolver, Settings.Global.BOOT_COUNT)
                ?.let { raw -> raw.toLongOrNull()?.takeIf { it >= 0 && it.toString() == raw } }
                ?.toString()
                ?.let { "android-boot:$it" }
        } catch (_: Exception) {
            null
        },
    )
}
