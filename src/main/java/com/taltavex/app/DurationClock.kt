/*
 * Supplies milliseconds since boot from SystemClock.elapsedRealtime, which keeps counting during
 * deep sleep.
 */
package com.taltavex.app

import android.os.SystemClock

private object DurationClock : Function0<Long> {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
