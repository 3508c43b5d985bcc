package com.taltavex.core.calls

import kotlin.text.Regex

/**
 * Clock reading: wall-clock time, elapsed time, and the boot id the elapsed counter belongs to.
 */
data class CallInvitationClockReading(
    val epochMillis: Long,
    val elapsedMillis: Long,
    val bootId: String,
) {
    init {
        // A zero epoch is rejected, but zero elapsed is allowed; negatives always throw.
        require(epochMillis > 0 && elapsedMillis >= 0)
        require(bootId.matches(Regex("[A-Za-z0-9._:-]{1,128}")))
    }
}
