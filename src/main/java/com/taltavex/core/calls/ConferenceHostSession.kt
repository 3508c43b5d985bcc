/*
 * Keeps the host side of one conference in memory: the roster, outstanding invitations and a
 * record of applied member controls. Callers take an operation token from capture. Every mutating
 * call checks that the token came from this session and still matches the roster revision, so each
 * roster change stales earlier tokens. Invitations come from invite, become membership through a
 * matching consent in receive, and are dropped when they lapse or the roster advances. After end
 * or close, every token is refused.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID

/**
 * In-memory host owner for one hub-and-spoke room.
 *
 * Membership is local and never persisted.  Members join only after accepting a
 * pending invitation, and every consent echoes the roster revision so a stale
 * acknowledgement cannot add a device after removal or teardown.
 */
class ConferenceHostSession(
    private val id: ConferenceId,
    private val host: MessagingDeviceAddress,
    private val clock: CallInvitationClock,
) : AutoCloseable {
    /**
     * An issued invitation with the clock reading taken when it was issued, which prune uses to
     * measure its age.
     */
    private data class Pending(
        val control: ConferenceControlEnvelope,
        val observed: CallInvitationClockReading,
    )

    /**
     * Each operation carries this marker and requireOperation compares it by reference, so a token
     * from another session fails even at the same revision.
     */
    private val owner = Any()
    private val pending = linkedMapOf<UUID, Pending>()
    /**
     * A digest of each applied consent or leave, keyed by sender and operation id, used to tell an
     * exact retry from a conflicting reuse.
     */
    private val applied = linkedMapOf<Pair<MessagingDeviceAddress, UUID>, ByteArray>()
    private var current = ConferenceRoster(id, host, 0, listOf(host))
    private var closed = false
    /**
     * The single device dropped by the last roster change, or null, so snapshotFor can still reach
     * a member who just left or was revoked.
     */
    private var justRemoved: MessagingDeviceAddress? = null

    /** Captures the current roster revision; the operation goes stale once the roster advances. */
    @Synchronized
    fun capture(): ConferenceOperation {
        check(!closed) { "CONFERENCE_CLOSED" }
        return ConferenceOperation(owner, current.revision)
    }

    @Synchronized
    fun roster(): ConferenceRoster = current

    private fun requireOperation(operation: ConferenceOperation) {
        check(
            !closed &&
                operation.owner === owner &&
                operation.revision == current.revision
        ) { "CONFERENCE_OPERATION_STALE" }
    }

    @Synchronized
    fun invite(
        invitee: MessagingDeviceAddress,
        operation: ConferenceOperation,
        ttlMillis: Long = 45_000,
    ): ConferenceControlEnvelope {
        requireOperation(operation)
        require(ttlMillis in 1..120_000) { "CONFERENCE_TTL_INVALID" }
        prune()
        // The host and pending invitations count toward a limit of four. With the host and two
        // members present, one invite fits and a second throws CONFERENCE_FULL.
        check(current.members.size + pending.size < 4) { "CONFERENCE_FULL" }
        // Duplicates are judged by account, so a second device of an account already present or
        // invited is refused.
        require(current.members.none { it.accountId == invitee.accountId } &&
            pending.values.none { it.control.recipient.accountId == invitee.accountId }) {
            "CONFERENCE_MEMBER_DUPLICATE"
        }
        val now = clock.read()
        val invitationId = UUID.randomUUID()
        val control = ConferenceControlEnvelope(
            id, UUID.randomUUID(), host, invitee, current.revision,
            now.epochMillis, Math.addExact(now.epochMillis, ttlMillis),
            ConferenceControlKind.INVITE, invitationId, current.members,
        )
        pending[invitationId] = Pending(control, now)
        return control
    }

    /**
     * Returns true only when [control] changed roster state.  An exact retry of
     * a previously applied consent/leave returns false without changing state.
     */
    @Synchronized
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun receive(
        control: ConferenceControlEnvelope,
        authenticatedSender: MessagingDeviceAddress,
        operation: ConferenceOperation,
    ): Boolean {
        requireOperation(operation)
        require(
            control.id == id && control.sender == authenticatedSender &&
                control.recipient == host && control.fresh(clock.read())
        ) { "CONFERENCE_CONTROL_SCOPE_INVALID" }

        // The key includes the authenticated sender, so different senders can reuse one operation
        // id without colliding.
        val key = authenticatedSender to control.operationId
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(ConferenceControlCodec.encode(control))
        // The replay check runs before the revision check, so an exact retry still returns false
        // after its own change has advanced the roster.
        applied[key]?.let {
            require(it.contentEquals(digest)) { "CONFERENCE_OPERATION_CONFLICT" }
            return false
        }

        require(control.revision == current.revision) { "CONFERENCE_REVISION_STALE" }
        // Once 256 controls have been applied, every further new control throws.
        check(applied.size < 256) { "CONFERENCE_CONTROL_CAPACITY" }
        when (control.kind) {
            ConferenceControlKind.CONSENT -> {
                // Lapsed invitations are pruned first, so a consent to an expired invitation fails
                // as not current.
                prune()
                val invitation = pending[control.invitationId]
                    ?: throw IllegalStateException("CONFERENCE_INVITE_NOT_CURRENT")
                // Only the invited device may consent, and only at the revision the invitation was
                // issued for.
                require(invitation.control.recipient == authenticatedSender &&
                    invitation.control.revision == current.revision) {
                    "CONFERENCE_CONSENT_SCOPE_INVALID"
                }
                advance(current.members + authenticatedSender)
            }
            ConferenceControlKind.LEAVE -> {
                require(authenticatedSender != host && authenticatedSender in current.members) {
                    "CONFERENCE_MEMBER_UNKNOWN"
                }
                advance(current.members - authenticatedSender)
            }
            else -> error("CONFERENCE_HOST_CONTROL_REJECTED")
        }
        // The control is recorded only after the roster changed, so a rejected control leaves no
        // entry.
        applied[key] = digest
        return true
    }

    @Synchronized
    fun revoke(member: MessagingDeviceAddress, operation: ConferenceOperation) {
        requireOperation(operation)
        require(member != host && member in current.members) { "CONFERENCE_MEMBER_UNKNOWN" }
        advance(current.members - member)
    }

    /**
     * Builds a fresh recipient-scoped roster for catch-up or lost-snapshot recovery.
     * The current roster is carried in the envelope.
     */
    @Synchronized
    fun snapshotFor(
        recipient: MessagingDeviceAddress,
        operation: ConferenceOperation,
    ): ConferenceControlEnvelope {
        requireOperation(operation)
        // A device removed by the latest change can still get a roster showing it is gone. The
        // host never gets one.
        require(recipient != host &&
            (recipient in current.members || recipient == justRemoved)) { "CONFERENCE_SCOPE_INVALID" }
        val now = clock.read()
        return ConferenceControlEnvelope(
            id, UUID.randomUUID(), host, recipient, current.revision,
            now.epochMillis, Math.addExact(now.epochMillis, 45_000),
            ConferenceControlKind.ROSTER, members = current.members,
        )
    }

    /** Returns explicit terminal controls for every member and clears host memory. */
    @Synchronized
    fun end(operation: ConferenceOperation): List<ConferenceControlEnvelope> {
        requireOperation(operation)
        val now = clock.read()
        // The host receives no END control, and close then wipes the session.
        val controls = current.members.filter { it != host }.map { recipient ->
            ConferenceControlEnvelope(
                id, UUID.randomUUID(), host, recipient, current.revision,
                now.epochMillis, Math.addExact(now.epochMillis, 45_000),
                ConferenceControlKind.END,
            )
        }
        close()
        return controls
    }

    private fun advance(members: List<MessagingDeviceAddress>) {
        // Only a removal of exactly one device is remembered. A consent adds a member and leaves
        // this null.
        justRemoved = (current.members.toSet() - members.toSet()).singleOrNull()
        current = ConferenceRoster(
            id, host, Math.addExact(current.revision, 1),
            members.sortedWith(compareBy({ it.accountId }, { it.deviceId })),
        )
        // Every roster change voids outstanding invitations, because they carry the old revision
        // and member list.
        pending.clear()
    }

    private fun prune() {
        val now = clock.read()
        pending.entries.removeAll { (_, invitation) ->
            val elapsed = now.elapsedMillis - invitation.observed.elapsedMillis
            // An invitation is dropped after a reboot, when either clock goes backward, when it is
            // no longer fresh, or once its monotonic age reaches its ttl. A 45000 ms invite is
            // gone after 45000 elapsed ms even if the wall clock lags.
            invitation.observed.bootId != now.bootId || elapsed < 0 ||
                now.epochMillis < invitation.observed.epochMillis ||
                !invitation.control.fresh(now) ||
                elapsed >= invitation.control.expiresAt - invitation.control.issuedAt
        }
    }

    @Synchronized
    override fun close() {
        closed = true
        pending.clear()
        // Digests are zeroed before the map is cleared.
        applied.values.forEach { it.fill(0) }
        applied.clear()
    }
}
