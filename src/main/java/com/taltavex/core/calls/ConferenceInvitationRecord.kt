/*
 * Holds a room control with the clock reading taken when it was recorded, and decides whether the
 * control is still current.
 */
package com.taltavex.core.calls

/** Bounded in-memory invitation lifetime, tied to one process boot. */
data class ConferenceInvitationRecord(
    val control: ConferenceRoomControl,
    val observed: CallInvitationClockReading,
    val accepted: Boolean = false,
) {
    /**
     * Seen at epoch 1000 with expiry 46000, the control lapses after 45000 monotonic ms, and
     * sooner if wall time reaches 46000.
     */
    fun current(now: CallInvitationClockReading): Boolean {
        val elapsedDelta = now.elapsedMillis - observed.elapsedMillis
        return now.bootId == observed.bootId &&
            now.epochMillis >= observed.epochMillis &&
            now.elapsedMillis >= observed.elapsedMillis &&
            now.epochMillis < control.expiresAt &&
            elapsedDelta < control.expiresAt - observed.epochMillis
    }
}
