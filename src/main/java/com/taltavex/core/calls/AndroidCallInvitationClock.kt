/*
 * Takes a call invitation clock reading on Android: wall-clock epoch time from an injectable
 * source, elapsed realtime since boot, and a boot id built from the global boot count.
 */
package com.taltavex.core.calls

import android.content.ContentResolver
import android.content.Context
import android.os.SystemClock
import android.provider.Settings

class AndroidCallInvitationClock(
    context: Context,
    private val nowEpochMillis: () -> Long = { System.currentTimeMillis() },
) : CallInvitationClock {
    private val resolver: ContentResolver = context.applicationContext.contentResolver

    override fun read(): CallInvitationClockReading {
        val bootCount = Settings.Global.getInt(resolver, Settings.Global.BOOT_COUNT, -1)
        // The -1 default means the setting is missing, so no boot id can be formed and the read
        // fails.
        if (bootCount < 0) {
            throw IllegalStateException("Call invitation boot clock unavailable")
        }
        return CallInvitationClockReading(
            epochMillis = nowEpochMillis(),
            elapsedMillis = SystemClock.elapsedRealtime(),
            bootId = "android-boot-$bootCount",
        )
    }
}
