/*
 * Writes the formatted time since the call connected into a Compose string state about once a
 * second, until the calling coroutine is cancelled.
 */
package com.taltavex.app

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun tickDuration(
    connectedAtElapsedMillis: Long,
    duration: MutableState<String>
) {
    while (true) {
        duration.value = formatCallDuration(
            SystemClock.elapsedRealtime() -
                connectedAtElapsedMillis
        )
        delay(1_000L)
    }
}
