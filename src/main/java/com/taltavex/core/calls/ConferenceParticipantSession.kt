/*
 * Tracks the local device's view of a conference roster that a host controls, starting from a
 * validated invite. Callers capture an operation token and pass it to consent, apply or leave;
 * once the revision moves or the session closes, that token is rejected. Roster updates must come
 * from the authenticated host, raise the revision by exactly one and change exactly one member.
 * Removal of the local device, an END control or leaving closes the session.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.UUID

class ConferenceParticipantSession(
    private val invite: ConferenceControlEnvelope,
    authenticatedHost: MessagingDeviceAddress,
    private val local: MessagingDeviceAddress,
    private val clock: CallInvitationClock,
) : AutoCloseable {
    /**
     * Identity token placed in each operation, so tokens from another session fail the reference
     * check.
     */
    private val owner = Any()
    /**
     * Clock reading taken at construction; later checks of the invite's freshness measure from it.
     */
    private val observed = clock.read()
    private var current: ConferenceRoster
    private var closed = false
    private var consented = false

    init {
        current = ConferenceRoster(invite.id, authenticatedHost, invite.revision, invite.members)
        require(invite.kind == ConferenceControlKind.INVITE && invite.sender == authenticatedHost && invite.recipient == local && invite.fresh(observed)) { "CONFERENCE_INVITE_SCOPE_INVALID" }
    }

    @Synchronized
    fun capture(): ConferenceOperation {
        check(!closed)
        return ConferenceOperation(owner, current.revision)
    }

    @Synchronized
    fun roster(): ConferenceRoster = current

    private fun checkCurrent(operation: ConferenceOperation) {
        check(!closed && operation.owner === owner && operation.revision == current.revision) { "CONFERENCE_OPERATION_STALE" }
    }

    // The invite stays current only on the same boot, with both clocks moving forward, until its expiry.
    private fun inviteCurrent(): Boolean {
        val reading = clock.read()
        // Example: if the invite was observed at epoch 1000 and expires at 31000, it stays current
        // while monotonic elapsed time is below 30000 ms.
        val elapsed = reading.elapsedMillis - observed.elapsedMillis
        return reading.bootId == observed.bootId && elapsed >= 0L &&
            reading.epochMillis >= observed.epochMillis && invite.fresh(reading) &&
            elapsed < invite.expiresAt - observed.epochMillis
    }

    @Synchronized
    fun consent(operation: ConferenceOperation): ConferenceControlEnvelope {
        checkCurrent(operation)
        // Consent can be produced at most once per session.
        check(inviteCurrent() && !consented) { "CONFERENCE_CONSENT_NOT_CURRENT" }
        consented = true
        return explicitConferenceConsent(invite, current.host, local, clock.read())
    }

    @Synchronized
    fun apply(control: ConferenceControlEnvelope, authenticatedHost: MessagingDeviceAddress, operation: ConferenceOperation) {
        checkCurrent(operation)
        require(authenticatedHost == current.host && control.sender == current.host && control.recipient == local && control.id == current.id && control.fresh(clock.read())) { "CONFERENCE_CONTROL_SCOPE_INVALID" }
        if (control.kind == ConferenceControlKind.END) {
            require(control.revision == current.revision)
            close()
            return
        }
        // Math.addExact makes a revision at Long.MAX_VALUE throw instead of wrapping to a negative
        // revision.
        require(control.kind == ConferenceControlKind.ROSTER && control.revision == Math.addExact(current.revision, 1L)) { "CONFERENCE_REVISION_STALE" }
        val next = ConferenceRoster(current.id, current.host, control.revision, control.members)
        val added = next.members.toSet() - current.members.toSet()
        val removed = current.members.toSet() - next.members.toSet()
        // Example: going from {A,B} to {A,B,C} is one change and passes; replacing B with C is two
        // changes and is rejected.
        require(added.size + removed.size == 1) { "CONFERENCE_MEMBERSHIP_DELTA_INVALID" }
        // If the local device is not yet a member, the only accepted roster adds the local device
        // alone, after consent and while the invite is current.
        require(current.members.contains(local) || consented && inviteCurrent() && added == setOf(local) && removed.isEmpty()) { "CONFERENCE_LOCAL_CONSENT_REQUIRED" }
        current = next
        // A roster that no longer lists the local device ends participation.
        if (!current.members.contains(local)) close()
    }

    @Synchronized
    fun leave(operation: ConferenceOperation): ConferenceControlEnvelope {
        checkCurrent(operation)
        require(current.members.contains(local)) { "CONFERENCE_MEMBER_UNKNOWN" }
        val reading = clock.read()
        // The LEAVE envelope carries the current revision and expires 45 seconds after the
        // reading. The session closes before the envelope is returned, so any later operation
        // fails.
        val envelope = ConferenceControlEnvelope(current.id, UUID.randomUUID(), local, current.host, current.revision, reading.epochMillis, Math.addExact(reading.epochMillis, 45_000L), ConferenceControlKind.LEAVE)
        close()
        return envelope
    }

    @Synchronized
    override fun close() { closed = true }
}
