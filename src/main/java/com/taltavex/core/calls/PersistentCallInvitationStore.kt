/*
 * Issues leases for incoming call invitations and checks them against a ringing window tied to the
 * clock. prepare passes the signal, the current clock reading and ringingMillis to the injected
 * prepare function, then binds the resulting record to this store in a lease. Every later check
 * first confirms that this exact store owns the lease and that the window is still open. Only then
 * does it pass the record and a fresh clock reading to the injected pending or decide function.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

class PersistentCallInvitationStore internal constructor(
  val localAddress: MessagingDeviceAddress,
  internal val source: IncomingCallSignalCoordinator,
  internal val clock: CallInvitationClock,
  private val prepare: suspend (DurableIncomingCallSignal, CallInvitationClockReading, Long) -> CallInvitationRecord,
  private val decide: suspend (CallInvitationRecord, CallInvitationClockReading) -> Boolean,
  private val pending: suspend (CallInvitationRecord, CallInvitationClockReading) -> Boolean,
  private val ringingMillis: Long,
) {
  suspend fun prepare(signal: DurableIncomingCallSignal): IncomingCallInvitationLease {
    val record = prepare.invoke(signal, clock.read(), ringingMillis)
    return IncomingCallInvitationLease(owner = this, record = record, signal = signal)
  }

  /**
   * Ownership requires this very instance, compared by identity, and not an equal store; the
   * lease's local address must also match.
   */
  internal fun owns(lease: IncomingCallInvitationLease): Boolean =
    lease.owner === this && lease.localAddress == localAddress

  internal fun matches(lease: IncomingCallInvitationLease, signal: DurableIncomingCallSignal): Boolean =
    owns(lease) && lease.signal == signal

  internal fun remainingMillis(lease: IncomingCallInvitationLease): Long? {
    if (!owns(lease)) return null
    val now = clock.read()
    val record = lease.record
    // A reboot or a clock that moved backwards since the record was observed invalidates the ringing window.
    if (now.bootId != record.bootId ||
      now.epochMillis < record.observedEpochMillis ||
      now.elapsedMillis < record.observedElapsedMillis
    ) {
      return null
    }
    // The smaller of the wall-clock and elapsed-time remainders wins, so neither clock alone can
    // extend ringing; with 4000 ms left by epoch and 3500 ms by elapsed, the result is 3500.
    val remaining = minOf(
      record.ringingUntilEpochMillis - now.epochMillis,
      record.ringingUntilElapsedMillis - now.elapsedMillis,
    )
    // Zero or negative means the window has ended, and the caller gets the same null as for a
    // lease it does not own.
    return remaining.takeIf { it > 0L }
  }

  internal suspend fun isPending(lease: IncomingCallInvitationLease): Boolean =
    owns(lease) && remainingMillis(lease) != null && pending(lease.record, clock.read())

  /**
   * The clock is read again here, so decide may get a slightly later reading than the one
   * remainingMillis checked.
   */
  internal suspend fun decideAnswered(lease: IncomingCallInvitationLease): Boolean =
    owns(lease) && remainingMillis(lease) != null && decide(lease.record, clock.read())
}
