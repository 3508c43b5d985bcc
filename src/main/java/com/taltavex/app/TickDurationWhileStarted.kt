package com.taltavex.app

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay

private suspend fun tickDurationWhileStarted(
    callLifecycle: Lifecycle,
    connectedAtElapsedMillis: Long,
    duration: MutableState<String>
) {
    // The loop is cancelled whenever the lifecycle drops below STARTED and restarts on return,
    // resuming from the fixed start time.
    callLifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        while (true) {
            duration.value = formatCallDuration(
                SystemClock.elapsedRealtime() - connectedAtElapsedMillis
            )
            delay(1_000L)
        }
    }
}
