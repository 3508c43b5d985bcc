/*
 * Builds a clock whose readings pair caller-supplied wall time with monotonic elapsed
 * milliseconds.
 */
package com.taltavex.core.calls

import java.util.UUID

/**
 * One random id per process, because nanoTime values compare only within one process.
 */
private val referenceInvitationBoot = "reference-process:${UUID.randomUUID()}"

fun referenceCallInvitationClock(nowEpochMillis: () -> Long) = CallInvitationClock {
    CallInvitationClockReading(nowEpochMillis(), System.nanoTime() / 1_000_000L, referenceInvitationBoot)
}
