/*
 * Runs a small conference room protocol for this device: a host adopts a two-party call anchor
 * into a room, invites devices of further accounts, and keeps every member's roster in step
 * through encrypted control messages. Public suspend methods run as serialized store transactions
 * that change the session, invitation and queue records and then republish state. Incoming
 * controls arrive through processInCurrentTransaction, inside the receiver's own transaction.
 * Outgoing controls are only queued at first. drainControls sends them later and reruns admitSend
 * before encrypting, before each submit and before finalizing. activate must run before nearly
 * every other call, and close stops further work.
 */
package com.taltavex.core.calls

import com.taltavex.core.messaging.IncomingContentControlReceiver
import com.taltavex.core.messaging.MessagingProtocolSerializer
import com.taltavex.core.messaging.RecipientE2eeSessionResolver
import com.taltavex.core.network.SecureMessageDeliveryEngine
import com.taltavex.core.protocol.CiphertextQueueDomain
import com.taltavex.core.protocol.EncryptedDeviceEnvelope
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.OutgoingCiphertextState
import com.taltavex.core.protocol.ProtocolStateBackend
import com.taltavex.core.protocol.TransactionalE2eeOutbox
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * mayCommunicateWith is checked against every member and recipient account. mayReceiveInvite is
 * checked only against the sender of join invitations. onWorkAvailable is called after each
 * committed mutation while the service is open.
 */
class ConferenceControlService(
    backend: ProtocolStateBackend,
    val localAddress: MessagingDeviceAddress,
    internal val outbox: TransactionalE2eeOutbox,
    private val resolver: RecipientE2eeSessionResolver,
    private val serializer: MessagingProtocolSerializer,
    private val delivery: SecureMessageDeliveryEngine,
    internal val clock: CallInvitationClock = referenceCallInvitationClock(System::currentTimeMillis),
    private val mayCommunicateWith: (String) -> Boolean = { true },
    private val mayReceiveInvite: (String) -> Boolean = { true },
    private val onWorkAvailable: () -> Unit = {},
) : IncomingContentControlReceiver, AutoCloseable {
    // Persists the session, the incoming and outgoing invitations, the control queue, seen
    // controls, closed rooms, membership floors and the last error.
    internal val store = ConferenceControlStore(backend, localAddress)
    // Written by publish with a full rebuild after each serialized mutation; readers only see the
    // asStateFlow view below.
    private val mutableState = MutableStateFlow(ConferenceControlState())
    val state: StateFlow<ConferenceControlState> = mutableState.asStateFlow()
    // Identity token: targets prepared by another service instance fail the === check in
    // startAndInvite.
    // Identity token: invite(targets) accepts only targets whose owner is this exact object, so
    // targets built for another service instance are rejected.
    private val capabilityOwner = Any()
    // Lets only one drainControls pass run at a time. It is separate from the serializer, so the
    // network submits in a drain happen outside the serializer lock.
    private val drainMutex = Mutex()
    // Set by close and read without a lock by captureLink, isCurrent and admitSend; a drain
    // already running checks it before each control.
    @Volatile
    internal var closed = false
    // Set at the end of the first activate; until then assertActive fails and admitSend refuses
    // every control.
    @Volatile private var activated = false
    // Set when activate found a leftover session, and reported in the published state from then
    // on.
    private var recoveredInterrupted = false

    // The outbox must belong to this device's conference queue and share storage with the delivery engine.
    init {
        // A failing require throws IllegalArgumentException from the constructor, so no service is
        // built over a mismatched outbox or delivery queue.
        require(outbox.domain == CiphertextQueueDomain.CONFERENCE_CONTROL && outbox.localAddress == localAddress)
        require(outbox.usesSameStorageAs(backend) && delivery.isBoundToQueue(outbox.queue()))
    }

    /** Recovers an interrupted session, cancels accepted joins, and expires stale state. */
    suspend fun activate() = serializedMutation(false) {
        // A second activate only runs the expiry sweep. The recovery branch runs once per
        // instance, because it sets activated before returning.
        if (activated) expire(clock.read()) else {
            val now = clock.read()
            store.prune(now)
            val previous = store.session()
            if (previous != null) {
                // A session still in storage at activation cannot be resumed, so it is retired and
                // peers are notified: END when hosting, LEAVE to the host when a member.
                retire(previous, now, notify = true)
                recoveredInterrupted = true
                store.error("CONFERENCE_INTERRUPTED")
            }
            // Accepted joins that have no session yet are withdrawn, each with a LEAVE to its
            // inviter.
            store.incoming().filter { it.accepted }.forEach { cancelAcceptedJoin(it, now) }
            activated = true
            // Takes a fresh clock reading, so expiry uses a time after the recovery work.
            expire(clock.read())
        }
    }.let { Unit }
    // Runs only the expiry sweep, so timeouts take effect even when no other call happens.
    suspend fun refresh() { serializedMutation { expire(clock.read()) } }

    /** Resolves and freezes the peer's exact devices as a target snapshot bound to this service. */
    suspend fun prepareInvitee(peerAccountId: String): ConferenceInviteTargets {
        assertActive()
        // Inviting one's own account, or an account the policy refuses, fails with
        // IllegalArgumentException before any device lookup.
        require(peerAccountId != localAddress.accountId.value && allowed(peerAccountId))
        return resolver.withReadyDevices(peerAccountId) { devices ->
            assertActive()
            // Fails with CONFERENCE_CLOCK_ROLLBACK when the store does not accept this clock
            // reading as current.
            check(store.clockCurrent(clock.read())) { "CONFERENCE_CLOCK_ROLLBACK" }
            // The list must hold 1 to 8 distinct devices, all of the requested account. For
            // example, nine devices, a repeated device or a device of another account each fail
            // with CONFERENCE_DEVICE_SET_INVALID.
            require(devices.isNotEmpty() && devices.size <= MAX_DEVICES && devices.distinct().size == devices.size && devices.all { it.accountId.value == peerAccountId }) { "CONFERENCE_DEVICE_SET_INVALID" }
            // Sorting by account id, then device id gives one canonical order, so the same
            // device set always yields the same snapshot whatever order the resolver returns.
            // The address order comes entirely from compareConferenceAddresses.
            ConferenceInviteTargets(capabilityOwner, peerAccountId, devices.sortedWith(::compareConferenceAddresses))
        }
    }

    /** Starts the conference with a target snapshot prepared by this service. */
    suspend fun startAndInvite(anchor: ConferenceCallAnchor, targets: ConferenceInviteTargets): CallId = start(anchor, targets.also { require(it.owner === capabilityOwner) }.addresses)

    /** Starts the conference and invites a single device. */
    suspend fun startAndInvite(anchor: ConferenceCallAnchor, recipient: MessagingDeviceAddress): CallId = start(anchor, listOf(recipient))

    // Creates a hosted room at revision 0 that holds only the two anchor members, and queues an
    // ADOPT to the anchor peer. The targets go into the session record and are not invited yet:
    // receiveAdoptAck later queues invitations from wantedInvitees.
    private suspend fun start(anchor: ConferenceCallAnchor, targetAddresses: List<MessagingDeviceAddress>): CallId {
        return serializedMutation {
            val now = clock.read()
            // The throw after || runs only when clockCurrent returns false.
            store.clockCurrent(now) ||
                throw IllegalStateException("CONFERENCE_CLOCK_ROLLBACK")
            // Expiry runs before the busy check, so a timed-out session or accepted join does not
            // block a new start.
            expire(now)
            // Only one conference at a time: any session, or any accepted join still waiting for
            // its roster, fails with CONFERENCE_BUSY.
            check(store.session() == null && store.incoming().none { it.accepted }) {
                "CONFERENCE_BUSY"
            }
            val peer = anchor.other(localAddress)
            require(allowed(peer.accountId.value))
            // Targets may not share an account with the local device or the anchor peer, because
            // those accounts are already in the room.
            validateTargets(targetAddresses, listOf(localAddress, peer))
            // Room id, session owner id and invitation id are each fresh random UUIDs, so a new
            // start shares no ids with earlier records.
            val id = CallId(UUID.randomUUID().toString())
            // Both anchor members enter with joinedRevision 0. They are sorted with
            // compareConferenceAddresses, so the same pair always gives the same member order.
            val room = ConferenceRoomSnapshot(
                id, localAddress, 0L, anchor.mediaMode,
                listOf(localAddress, peer).sortedWith(::compareConferenceAddresses)
                    .map { ConferenceRoomMember(it, 0L) }, anchor
            )
            store.saveSession(
                ConferenceSessionRecord(
                    room, ConferenceRoomRole.HOST, UUID.randomUUID(), false, 0L, -1L,
                    setOf(localAddress), targetAddresses
                )
            )
            // The ADOPT carries the whole room snapshot and a new invitation id; receiveAdoptAck
            // matches the peer's ADOPT_ACK against this id and recipient.
            val adopt = control(
                room, ConferenceRoomControlKind.ADOPT, peer, now,
                UUID.randomUUID(), room
            )
            // Saved as an outgoing invitation so that expire can time it out. When it expires,
            // expire retires the unacknowledged room with CONFERENCE_PEER_NOT_READY.
            store.saveOutgoing(ConferenceInvitationRecord(adopt, now))
            // The control is only queued here. admitSend holds an ADOPT back, without cancelling
            // it, while the session's localReadyRevision is negative.
            store.queue(adopt)
            // A successful start clears any earlier error.
            store.error(null)
            id
        }
    }

    suspend fun invite(targets: ConferenceInviteTargets) {
        // A snapshot prepared by another instance fails this check with IllegalArgumentException.
        require(targets.owner === capabilityOwner)
        inviteDevices(targets.addresses)
    }

    suspend fun invite(recipient: MessagingDeviceAddress) = inviteDevices(listOf(recipient))

    // Adds the devices of one more account to a room this device hosts.
    private suspend fun inviteDevices(targetAddresses: List<MessagingDeviceAddress>) {
        serializedMutation {
            val now = clock.read()
            store.clockCurrent(now) ||
                throw IllegalStateException("CONFERENCE_CLOCK_ROLLBACK")
            expire(now)
            // hostSession throws IllegalStateException when there is no session or the local role
            // is MEMBER.
            val host = hostSession()
            // Invitations wait until the anchor peer has acknowledged adoption.
            check(host.anchorAcknowledged) { "CONFERENCE_ANCHOR_NOT_ACKNOWLEDGED" }
            // Also requires the current revision to be fully ready, so an INVITE never carries a
            // roster that the members have not all confirmed.
            check(host.readyRevision == host.room.revision) {
                "CONFERENCE_MEMBERSHIP_NOT_READY"
            }
            validateTargets(targetAddresses, host.room.members.map(ConferenceRoomMember::address))
            // CONFERENCE_FULL covers two cases: any INVITE still outstanding, whatever its
            // account, or four or more members. With three members and no open invite, one more
            // account can be invited, which brings the room to four.
            check(
                store.outgoing().filter { it.control.kind == ConferenceRoomControlKind.INVITE }
                    .map { it.control.recipient.accountId }.distinct().isEmpty() &&
                    host.room.members.size < 4
            ) { "CONFERENCE_FULL" }
            // Each device gets its own INVITE, with a fresh invitation id and the current room
            // snapshot.
            queueInvites(host.room, targetAddresses, now)
            store.error(null)
        }
    }

    // The member side of adoption. It accepts an ADOPT from the anchor peer, creates a MEMBER
    // session from the sender's snapshot, and answers with ADOPT_ACK.
    suspend fun confirmAdoption(invitationId: UUID) = serializedMutation {
        val now = clock.read()
        store.clockCurrent(now) ||
            throw IllegalStateException("CONFERENCE_CLOCK_ROLLBACK")
        expire(now)
        // singleOrNull also yields null when two records share the id, and that case is reported
        // as CONFERENCE_INVITE_EXPIRED too.
        val record = store.incoming().singleOrNull { it.control.invitationId == invitationId }
        checkNotNull(record) { "CONFERENCE_INVITE_EXPIRED" }
        // Fails without a message if the record has timed out, is a join INVITE rather than an
        // ADOPT, or if a session already exists.
        check(record.current(now) && record.control.kind == ConferenceRoomControlKind.ADOPT &&
            store.session() == null)
        val room = checkNotNull(record.control.snapshot)
        checkNotNull(room.anchor).other(localAddress)
        // Every member of the offered room must pass the communication policy, not only the
        // sender.
        check(room.members.all { allowed(it.address.accountId.value) }) {
            "CONFERENCE_PEER_BLOCKED"
        }
        val participantId = UUID.randomUUID()
        // The member session starts with anchorAcknowledged true, because accepting adoption here
        // is the acknowledgement.
        store.saveSession(
            ConferenceSessionRecord(
                room, ConferenceRoomRole.MEMBER, participantId, true,
                0L, -1L, setOf(localAddress)
            )
        )
        // The ADOPT record is consumed here. The ADOPT_ACK below is admitted for sending only
        // after acknowledgeRoster makes localReadyRevision non-negative.
        store.removeIncoming(invitationId)
        store.queue(
            control(
                room, ConferenceRoomControlKind.ADOPT_ACK, room.host, now,
                invitationId
            )
        )
    }

    // Records consent to a join INVITE and sends CONSENT to the inviter. The device only becomes a
    // member when the host's ROSTER arrives in receiveRoster.
    suspend fun accept(invitationId: UUID) = serializedMutation {
        val now = clock.read()
        store.clockCurrent(now) ||
            throw IllegalStateException("CONFERENCE_CLOCK_ROLLBACK")
        expire(now)
        val record = store.incoming().singleOrNull { it.control.invitationId == invitationId }
        checkNotNull(record) { "CONFERENCE_INVITE_EXPIRED" }
        check(record.current(now) && record.control.kind == ConferenceRoomControlKind.INVITE &&
            store.session() == null)
        // At most one accepted join at a time; accepting the same invitation again passes this
        // check.
        check(store.incoming().none { it.accepted && it.control.invitationId != invitationId }) {
            "CONFERENCE_BUSY"
        }
        // The sender's account must still pass mayReceiveInvite, and every listed member the
        // communication policy, at the moment of accepting.
        check(
            record.control.snapshot!!.members.all { allowed(it.address.accountId.value) } &&
                mayReceiveInvite(record.control.sender.accountId.value)
        )
        // A repeated accept of a record already accepted changes nothing and queues no second
        // CONSENT.
        if (!record.accepted) {
            store.saveIncoming(record.copy(accepted = true))
            store.queue(
                control(
                    record.control.snapshot,
                    ConferenceRoomControlKind.CONSENT, record.control.sender, now, invitationId
                )
            )
        }
    }


    // If the invitation already belongs to an accepted join or a joined room, decline acts as
    // cancelJoin; otherwise it drops the incoming record. Unknown ids return without change.
    suspend fun decline(invitationId: UUID) = serializedMutation {
        if (cancelJoinCurrent(invitationId, clock.read())) return@serializedMutation
        val incoming = store.incoming().firstOrNull { it.control.invitationId == invitationId } ?: return@serializedMutation
        store.removeIncoming(invitationId)
        cancelQueued { it.invitationId == invitationId }
        // A DECLINE is sent only while the invitation is still current; an expired one is dropped
        // silently.
        if (incoming.current(clock.read())) {
            store.queue(control(checkNotNull(incoming.control.snapshot), ConferenceRoomControlKind.DECLINE, incoming.control.sender, clock.read(), invitationId))
        }
    }
    
    // Returns true when an accepted join, or a member session joined through this invitation id,
    // was cancelled; false when nothing matched.
    suspend fun cancelJoin(invitationId: UUID): Boolean = serializedMutation {
        cancelJoinCurrent(invitationId, clock.read())
    }
    
    suspend fun acknowledgeRoster(revision: Long) = serializedMutation {
        val session = store.session() ?: return@serializedMutation
        // A revision other than the current one, or one already acknowledged, returns without
        // change, so late or duplicate acknowledgements do nothing.
        if (session.room.revision != revision || session.localReadyRevision == revision) return@serializedMutation
        val updated = session.copy(localReadyRevision = revision, readyMembers = session.readyMembers + localAddress)
        when (session.role) {
            // The host records its own readiness and may finish the round at once if every member
            // has already acked; a member tells the host with ROSTER_ACK instead.
            ConferenceRoomRole.HOST -> store.saveSession(completeReadiness(updated, clock.read()))
            else -> {
                store.queue(control(session.room, ConferenceRoomControlKind.ROSTER_ACK, session.room.host, clock.read()))
                store.saveSession(updated)
            }
        }
    }
    
    // Without a session, leaving withdraws any accepted joins. With a session, retire notifies the
    // peers: END to everyone when hosting, LEAVE to the host when a member.
    suspend fun leave() = serializedMutation {
        val session = store.session()
        if (session == null) {
            store.incoming().filter { it.accepted }.forEach { cancelAcceptedJoin(it, clock.read()) }
            return@serializedMutation
        }
        retire(session, clock.read(), notify = true)
    }
    
    suspend fun end() = leave()
    
    // Host-only removal of a member device. Removing one of only two members ends the whole room.
    suspend fun revoke(peer: MessagingDeviceAddress) = serializedMutation {
        val session = hostSession()
        require(peer != localAddress)
        removeMember(session, peer, clock.read())
    }
    
    // Abandons a hosted room whose adoption the peer has not acknowledged. Any other room, a
    // member role or an acknowledged room is left alone.
    suspend fun cancelUnacknowledgedStart(roomId: CallId) = serializedMutation {
        val session = store.session() ?: return@serializedMutation
        if (session.room.roomId != roomId || session.role != ConferenceRoomRole.HOST || session.anchorAcknowledged) return@serializedMutation
        // notify is false, so no END is queued for a peer that never acknowledged adoption.
        retire(session, clock.read(), notify = false)
    }
    
    suspend fun clearError() = serializedMutation { store.error(null) }
    
    // Reads only the published state, with no transaction. Returns null before activation, after
    // close, or when the room lists no link with this call id for the local device.
    fun captureLink(callId: CallId): ConferenceLinkAdmission? {
        if (closed || !activated) return null
        val room = state.value.room ?: return null
        val link = room.linksFor(localAddress).firstOrNull { it.callId == callId } ?: return null
        // The admission carries capabilityOwner and the room id, which isCurrent compares later.
        return ConferenceLinkAdmission(capabilityOwner, room.roomId, link)
    }
    
    // An admission goes stale when the service closes, the room id changes, or the link disappears
    // from the room's links for this device.
    fun isCurrent(admission: ConferenceLinkAdmission): Boolean {
        if (closed || !activated || admission.owner !== capabilityOwner) return false
        val room = state.value.room ?: return false
        return room.roomId == admission.roomId && room.linksFor(localAddress).contains(admission.link)
    }
    
    // Dialing also waits for readiness: a link whose epoch is above readyRevision stays current
    // but cannot be dialed. With readyRevision 2, for example, a link of epoch 3 gives false until
    // the roster round for revision 3 completes.
    fun canDial(admission: ConferenceLinkAdmission): Boolean = isCurrent(admission) && admission.link.epoch <= state.value.readyRevision
    override fun close() {
        // Only sets the flag. Queued records stay in the store, and a running drain stops before
        // its next control.
        closed = true
    }
    // Handles one decrypted control inside the receiving transaction. Returns false only for
    // plaintext that is not a reserved conference control, leaving it to other receivers. true
    // means the control was consumed, including controls dropped as stale, duplicate or mistimed.
    override fun processInCurrentTransaction(envelope: EncryptedDeviceEnvelope, plaintext: ByteArray): Boolean {
        if (!ConferenceRoomControlCodec.isReserved(plaintext)) return false
        assertActive()
        // Requires a fixed protocol version and an envelope addressed to this exact device;
        // otherwise it throws IllegalArgumentException.
        require(envelope.protocolVersion == "RAVEN_SIGNAL_PQXDH_V1" && envelope.recipient == localAddress)
        val value = ConferenceRoomControlCodec.decode(plaintext)
        // The decoded sender, recipient and operation id must match the authenticated envelope, so
        // a control body cannot name a different sender than the one the envelope proves.
        require(value.sender == envelope.sender && value.recipient == envelope.recipient && value.operationId.toString() == envelope.messageId) {
            "CONFERENCE_AUTHENTICATED_BINDING"
        }
        val now = clock.read()
        // When prune reports an untrusted clock, expire clears timed-out state, and only terminal
        // controls (END, LEAVE, DECLINE and REMOVED) go on to the checks below.
        if (!store.prune(now)) {
            expire(now)
            if (value.kind !in TERMINAL_CONTROLS) return true
        }
        // Drop controls issued more than 30 s ahead, already expired, or for a closed room.
        if (value.issuedAt > now.epochMillis + CLOCK_SKEW || value.expiresAt <= now.epochMillis || store.isClosed(value.roomId)) return true
        // Controls below the room's membership floor are stale. For example, after a member was
        // removed at revision 5, the floor of 5 drops anything it receives for that room at
        // revision 4 or lower.
        if (value.revision < store.membershipFloor(value.roomId)) return true
        // markSeen returning false means the control was already handled, so a redelivery does
        // nothing.
        if (!store.markSeen(value)) return true
        // Expiry runs again so that the handlers below see no timed-out records.
        expire(now)
        when (value.kind) {
            ConferenceRoomControlKind.ADOPT -> receiveAdopt(value, now)
            ConferenceRoomControlKind.ADOPT_ACK -> receiveAdoptAck(value, now)
            ConferenceRoomControlKind.INVITE -> receiveInvite(value, now)
            ConferenceRoomControlKind.CONSENT -> receiveConsent(value, now)
            ConferenceRoomControlKind.DECLINE -> receiveDecline(value, now)
            ConferenceRoomControlKind.ROSTER -> receiveRoster(value, now)
            ConferenceRoomControlKind.ROSTER_ACK -> receiveRosterAck(value, now)
            // A member takes the host's readiness only for its current revision, and only after
            // acknowledging that revision itself. The new readyRevision then lets canDial admit
            // links up to it.
            ConferenceRoomControlKind.ROSTER_READY -> {
                val session = store.session()
                if (session?.room?.roomId == value.roomId && session.role == ConferenceRoomRole.MEMBER &&
                    value.sender == session.room.host && value.revision == session.room.revision &&
                    session.localReadyRevision == value.revision) {
                    store.saveSession(session.copy(readyRevision = value.revision))
                }
            }
            ConferenceRoomControlKind.LEAVE -> receiveLeave(value, now)
            ConferenceRoomControlKind.END -> receiveEnd(value, now)
            // A REMOVED from the host with a newer revision ends a member's session silently and
            // raises the floor to that revision. With no session, pending invitations from that
            // sender at older revisions are dropped instead.
            ConferenceRoomControlKind.REMOVED -> {
                val session = store.session()
                when {
                    session?.room?.roomId == value.roomId && session.role == ConferenceRoomRole.MEMBER &&
                        session.room.host == value.sender && value.revision > session.room.revision -> {
                        retire(session, now, notify = false, closeGeneration = false, membershipFloor = value.revision)
                    }
                    session == null -> {
                        val pending = store.incoming().filter { it.control.roomId == value.roomId && it.control.sender == value.sender && it.control.revision < value.revision }
                        // The room's membership floor is raised only when such invitations
                        // existed, so an unrelated REMOVED leaves no record.
                        if (pending.isNotEmpty()) {
                            pending.forEach { store.removeIncoming(checkNotNull(it.control.invitationId)) }
                            cancelQueued { queued -> queued.roomId == value.roomId }
                            store.retireMembership(value.roomId, value.revision, now.epochMillis)
                        }
                    }
                }
            }
        }
        return true
    }
    override fun onCommitted() {
        // Exceptions from the callback are swallowed and do not reach the caller of the committed
        // work.
        if(!closed)runCatching{onWorkAvailable()}
    }

    // Drain loop that sends queued conference control messages to ready devices.
    suspend fun drainControls() = withContext(Dispatchers.IO) {
        drainMutex.withLock {
            assertActive()
            // At most 32 queued controls per pass; the rest wait for a later call.
            val pending = serializer.serialized { pendingControls() }
            for (control in pending) {
                if (closed) break
                try {
                    // canPrepare is a quick first check. admitSend runs again inside the outbox
                    // transaction, because the resolver callback may run after the state has
                    // changed.
                    val prepared = serializer.serialized { canPrepare(control) } &&
                        resolver.withReadyDevices(control.recipient.accountId.value) { devices ->
                        outbox.inSharedTransaction {
                            if (admitSend(control, clock.read())) {
                                // A recipient device no longer among its account's ready devices
                                // cannot receive the control, so the control is cancelled and
                                // CONFERENCE_DEVICE_REVOKED is set.
                                if (control.recipient !in devices) {
                                    cancelControl(control)
                                    store.error("CONFERENCE_DEVICE_REVOKED")
                                    false
                                } else {
                                    val messageId = control.operationId.toString()
                                    // The outbox gets the control's own expiry, so undelivered
                                    // ciphertext expires together with the control.
                                    outbox.setControlDeadline(messageId, control.expiresAt)
                                    val payload = ConferenceRoomControlCodec.encode(control)
                                    try {
                                        // Plan and encrypt/queue inside the same outbox transaction.
                                        outbox.planRecipients(messageId, listOf(control.recipient))
                                        outbox.encryptAndQueue(
                                            messageId,
                                            control.recipient,
                                            payload,
                                        )
                                    } finally {
                                        // The plaintext buffer is zeroed whether or not encryption
                                        // succeeded.
                                        payload.fill(0)
                                    }
                                    true
                                }
                            } else {
                                false
                            }
                        }
                    }
                    if (!prepared) {
                        continue
                    }
                    // The queue ids are read in a separate step after the encryption transaction,
                    // so only ciphertexts already stored in the outbox are submitted.
                    for (messageId in serializer.serialized { idsAfterDurableAdmission(control) }) {
                        // Once the store answers false, the remaining ids are not submitted, but
                        // finalizeAfterSubmit still runs.
                        if (serializer.serialized { stillAdmittedBeforeSubmit(control) }) {
                            delivery.drainQueueIds(listOf(messageId))
                        } else {
                            break
                        }
                    }
                    // Runs even after a break or a lost admission, because finalizeAfterSubmit
                    // rechecks admission itself.
                    serializer.serialized { finalizeAfterSubmit(control) }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the coroutine really stops, and is not swallowed
                    // by the catch below.
                    throw e
                } catch (e: Exception) {
                    // A failing control is skipped; the loop goes on with the next one.
                }
            }
        }
    }

    private fun pendingControls(): List<ConferenceRoomControl> = store.queued().take(32)

    // admitSend can cancel the control as a side effect, so this check may commit a cancellation.
    private fun canPrepare(item: ConferenceRoomControl): Boolean =
        store.backend.transaction {
            admitSend(item, clock.read())
        }

    private fun idsAfterDurableAdmission(item: ConferenceRoomControl): List<String> =
        outbox.ciphertextsForMessage(item.operationId.toString()).map { it.queueId }

    private fun stillAdmittedBeforeSubmit(item: ConferenceRoomControl): Boolean =
        store.backend.transaction {
            admitSend(item, clock.read())
        }

    // A control leaves the queue only when it has at least one ciphertext and every one is
    // SERVER_ACCEPTED. An empty list counts as incomplete, so a partly accepted control stays
    // queued for the next drain.
    private fun finalizeAfterSubmit(item: ConferenceRoomControl) {
        store.backend.transaction {
            if (!admitSend(item, clock.read())) return@transaction
            val complete = outbox.ciphertextsForMessage(item.operationId.toString())
                .takeIf { it.isNotEmpty() }
                ?.all { it.state == OutgoingCiphertextState.SERVER_ACCEPTED }
                ?: false
            if (complete) {
                store.removeQueued(item.operationId)
                outbox.finalizeServerAccepted(item.operationId.toString())
            }
        }
    }

    // Only this device's own sender address is accepted; the count comes straight from the outbox
    // queue.
    suspend fun resumeAuthorizationPaused(sender: MessagingDeviceAddress): Int = serializer.serialized {
        assertActive()
        require(sender == localAddress)
        outbox.queue().resumeAuthorizationPaused(sender, clock.read().epochMillis)
    }

    // An anchor peer proposes turning the call into a room. A valid ADOPT is only stored as an
    // incoming invitation; confirmAdoption creates the session.
    private fun receiveAdopt(value: ConferenceRoomControl, now: CallInvitationClockReading) {
        val room = checkNotNull(value.snapshot)
        val anchor = checkNotNull(room.anchor)
        anchor.other(localAddress)
        // If any proposed member is refused by policy, the ADOPT is ignored without a reply.
        if (!room.members.all { allowed(it.address.accountId.value) }) return
        val current = store.session()
        if (current != null) {
            val sameAnchor = current.room.anchor == room.anchor &&
                current.role == ConferenceRoomRole.HOST && !current.anchorAcknowledged
            // On simultaneous adoption of the same anchor, the lower-ordered address keeps its room.
            if (!sameAnchor || compareConferenceAddresses(value.sender, localAddress) >= 0) {
                // Any other busy state, or losing the tie-break, answers with DECLINE. The
                // sender's receiveDecline then retires its own unacknowledged room.
                store.queue(control(room, ConferenceRoomControlKind.DECLINE, value.sender, now, value.invitationId))
                return
            }
            // Winning the tie-break drops the local unacknowledged room silently, and the peer's
            // ADOPT is stored in its place.
            retire(current, now, false)
        }
        // A join already accepted takes precedence, so the ADOPT is ignored without a reply.
        if (store.incoming().any { it.accepted }) return
        store.saveIncoming(ConferenceInvitationRecord(value, now))
    }

    // The host takes the ack only while adoption is unacknowledged and localReadyRevision is
    // exactly 0. The ack must also match the outstanding ADOPT's invitation id and recipient, and
    // carry revision 0.
    private fun receiveAdoptAck(value: ConferenceRoomControl, now: CallInvitationClockReading) {
        val session = store.session() ?: return
        if (session.role != ConferenceRoomRole.HOST || session.room.roomId != value.roomId ||
            session.anchorAcknowledged || session.localReadyRevision != 0L
        ) return
        val pending = store.outgoing().firstOrNull {
            it.control.kind == ConferenceRoomControlKind.ADOPT &&
                it.control.invitationId == value.invitationId &&
                it.control.recipient == value.sender
        } ?: return
        if (!pending.current(now) || value.revision != 0L) return
        store.removeOutgoing(checkNotNull(value.invitationId))
        // Any ADOPT copies still queued for this room are withdrawn.
        cancelQueued { it.kind == ConferenceRoomControlKind.ADOPT && it.roomId == value.roomId }
        // The saved record clears wantedInvitees. The old session value below still holds them, so
        // each is invited exactly once.
        val adopted = session.copy(anchorAcknowledged = true, wantedInvitees = emptyList())
        store.saveSession(adopted)
        if (session.wantedInvitees.isNotEmpty()) {
            queueInvites(session.room, session.wantedInvitees, now)
        }
    }

    // An INVITE is stored only when the room has fewer than four members, there is no session or
    // accepted join, and both the sender and every member pass policy. Otherwise it is dropped
    // without a DECLINE.
    private fun receiveInvite(value: ConferenceRoomControl, now: CallInvitationClockReading) {
        val room = checkNotNull(value.snapshot)
        if (room.members.size < 4 && store.session() == null) {
            if (!store.incoming().any { it.accepted } && mayReceiveInvite(value.sender.accountId.value)) {
                if (room.members.all { allowed(it.address.accountId.value) }) {
                    store.saveIncoming(ConferenceInvitationRecord(value, now))
                }
            }
        }
    }

    // The host admits a consenting device. The consent must match an outstanding, current INVITE
    // to that device at the room's present revision.
    private fun receiveConsent(value: ConferenceRoomControl, now: CallInvitationClockReading) {
        val session = store.session() ?: return
        if (session.role != ConferenceRoomRole.HOST || session.room.roomId != value.roomId ||
            !session.anchorAcknowledged || session.room.members.size >= 4
        ) return
        val pending = store.outgoing().firstOrNull {
            it.control.kind == ConferenceRoomControlKind.INVITE &&
                it.control.invitationId == value.invitationId &&
                it.control.recipient == value.sender
        } ?: return
        if (!pending.current(now) || pending.control.revision != value.revision ||
            session.room.revision != value.revision || !allowed(value.sender.accountId.value)
        ) return
        // A second device of an account already in the room is refused, so the room keeps one
        // device per account.
        if (session.room.members.any { it.address.accountId == value.sender.accountId }) return
        // The new member joins at revision + 1. For example, a room at revision 2 becomes revision
        // 3, and the newcomer's joinedRevision is 3. addExact throws ArithmeticException instead
        // of wrapping.
        val revision = Math.addExact(session.room.revision, 1L)
        val room = snapshot(session.room, revision, session.room.members + ConferenceRoomMember(value.sender, revision))
        // Other devices of the joining account that were invited too are withdrawn.
        val sameAccount = store.outgoing().filter {
            it.control.kind == ConferenceRoomControlKind.INVITE &&
                it.control.recipient.accountId == value.sender.accountId
        }
        for (invitation in sameAccount) {
            store.removeOutgoing(checkNotNull(invitation.control.invitationId))
            cancelQueued { it.invitationId == invitation.control.invitationId }
            // The consenting device's own INVITE is only removed. The account's other invited
            // devices get REMOVED at the new revision, so they drop their copies.
            if (invitation.control.recipient != value.sender) {
                store.queue(control(room, ConferenceRoomControlKind.REMOVED, invitation.control.recipient, now))
            }
        }
        // Readiness restarts for the new revision: no member is ready yet, and readinessObserved
        // starts the 45 s timeout that expire checks. The invitation id is kept per address for
        // later LEAVE checks.
        val next = session.copy(
            room = room,
            localReadyRevision = -1L,
            readyMembers = emptySet(),
            readinessObserved = now,
            joinInvitations = session.joinInvitations + (value.sender to checkNotNull(value.invitationId))
        )
        store.saveSession(next)
        // Every member except the host gets the new ROSTER, the newcomer included.
        broadcastRoster(room, now)
    }

    // Matches the decline to an outgoing invitation by room, invitation id and sender. A declined
    // ADOPT retires the host's room. A declined INVITE reports an error only once the account has
    // no outgoing invitation left.
    private fun receiveDecline(value: ConferenceRoomControl, now: CallInvitationClockReading) {
        val pending = store.outgoing().firstOrNull {
            it.control.roomId == value.roomId &&
                it.control.invitationId == value.invitationId &&
                it.control.recipient == value.sender
        } ?: return
        store.removeOutgoing(checkNotNull(value.invitationId))
        cancelQueued { it.invitationId == value.invitationId }
        if (pending.control.kind == ConferenceRoomControlKind.ADOPT) {
            store.session()?.let {
                retire(it, now, false)
                store.error("CONFERENCE_PEER_NOT_READY")
            }
        } else if (store.outgoing().none { it.control.recipient.accountId == value.sender.accountId }) {
            store.error("CONFERENCE_INVITATION_DECLINED")
        }
    }

    // Two paths. With no session, a roster can only complete an accepted join. With a member
    // session, a newer revision from the same host replaces the room.
    private fun receiveRoster(value: ConferenceRoomControl, now: CallInvitationClockReading) {
        val received = checkNotNull(value.snapshot)
        val current = store.session()
        if (current == null) {
            val incoming = store.incoming().firstOrNull {
                it.accepted && it.control.roomId == received.roomId &&
                    it.control.sender == value.sender && it.current(now)
            } ?: return
            val invitationSnapshot = checkNotNull(incoming.control.snapshot)
            require(received.mediaMode == invitationSnapshot.mediaMode)
            require(received.contains(localAddress))
            require(received.revision > invitationSnapshot.revision)
            val localMember = received.members.first { it.address == localAddress }
            // The joiner must appear with joinedRevision exactly one above the invitation's
            // revision. For example, with an invitation at revision 2, the roster must be newer
            // than 2 and list the local device as joined at 3.
            require(localMember.joinedRevision == invitationSnapshot.revision + 1L)
            val oldAddresses = invitationSnapshot.members.map(ConferenceRoomMember::address).toSet()
            val newAddresses = received.members.map(ConferenceRoomMember::address).toSet()
            // The member set may differ from the invitation only by the local address. Any other
            // join or leave in between fails with CONFERENCE_JOIN_ROSTER_CHANGED.
            if (newAddresses != oldAddresses + localAddress) throw IllegalArgumentException("CONFERENCE_JOIN_ROSTER_CHANGED")
            validateRosterSuccessor(invitationSnapshot, received)
            require(received.members.all { allowed(it.address.accountId.value) })
            // Every invitation for this room is consumed, accepted or not, and any CONSENT still
            // queued is withdrawn.
            store.incoming()
                .filter { it.control.roomId == received.roomId }
                .forEach { store.removeIncoming(checkNotNull(it.control.invitationId)) }
            cancelQueued {
                it.roomId == received.roomId && it.kind == ConferenceRoomControlKind.CONSENT
            }
            // The new member session is marked anchorAcknowledged but not yet ready. It stores its
            // invitation id, so the host can match a later LEAVE.
            store.saveSession(
                ConferenceSessionRecord(
                    room = received,
                    role = ConferenceRoomRole.MEMBER,
                    owner = UUID.randomUUID(),
                    anchorAcknowledged = true,
                    readyRevision = -1L,
                    localReadyRevision = -1L,
                    readyMembers = emptySet(),
                    readinessObserved = now,
                    joinInvitations = mapOf(localAddress to checkNotNull(incoming.control.invitationId)),
                )
            )
            return
        }
        // Rosters for another room, from anyone but the host, with a changed media mode, or not
        // newer than the current revision are ignored.
        if (current.room.roomId != received.roomId || current.role != ConferenceRoomRole.MEMBER ||
            current.room.host != value.sender || received.mediaMode != current.room.mediaMode ||
            received.revision <= current.room.revision
        ) return
        // If the roster still lists this device, its joinedRevision must be unchanged and the room
        // is replaced. If it does not, the host has removed this device: the session ends without
        // notice, and the floor rises to that revision.
        if (received.contains(localAddress)) {
            val newMember = received.members.first { it.address == localAddress }
            val oldMember = current.room.members.first { it.address == localAddress }
            require(newMember.joinedRevision == oldMember.joinedRevision)
            validateRosterSuccessor(current.room, received)
            require(received.members.all { allowed(it.address.accountId.value) })
            store.saveSession(
                current.copy(
                    room = received,
                    localReadyRevision = -1L,
                    readyMembers = emptySet(),
                    readinessObserved = now,
                )
            )
        } else retire(current, now, notify = false, closeGeneration = false, membershipFloor = received.revision)
    }

    // Counts one member's ack for the current revision. Duplicates, non-members and other
    // revisions are ignored. completeReadiness sends ROSTER_READY once the last ack arrives.
    private fun receiveRosterAck(value: ConferenceRoomControl, now: CallInvitationClockReading) {
        val current = store.session() ?: return
        if (current.role != ConferenceRoomRole.HOST || current.room.roomId != value.roomId ||
            value.revision != current.room.revision || !current.room.contains(value.sender) ||
            value.sender in current.readyMembers
        ) return
        store.saveSession(completeReadiness(current.copy(readyMembers = current.readyMembers + value.sender), now))
    }

    // Host side. A LEAVE may withdraw a pending INVITE, and it removes the sender when its
    // revision shows the sender knew of its own membership.
    private fun receiveLeave(value: ConferenceRoomControl, now: CallInvitationClockReading) {
        val current = store.session() ?: return
        if (current.room.roomId != value.roomId || current.role != ConferenceRoomRole.HOST ||
            value.sender == localAddress || value.revision > current.room.revision
        ) return
        // A LEAVE with an invitation id can come from an invitee that accepted and then cancelled
        // before joining; its outstanding INVITE is dropped.
        if (value.invitationId != null) {
            val canceledInvite = store.outgoing().firstOrNull {
                it.control.kind == ConferenceRoomControlKind.INVITE &&
                    it.control.roomId == value.roomId &&
                    it.control.recipient == value.sender &&
                    it.control.invitationId == value.invitationId &&
                    it.control.revision == value.revision
            }
            if (canceledInvite != null) {
                store.removeOutgoing(value.invitationId)
                cancelQueued { it.invitationId == value.invitationId }
            }
        }
        val oldMember = current.room.members.firstOrNull { it.address == value.sender } ?: return
        // A plain LEAVE needs a revision at or after the sender's join. A LEAVE with an invitation
        // id may be one below, because cancelAcceptedJoin sends it with the invitation's snapshot.
        // For example, a device invited at 2 and joined at 3 is removed by a LEAVE at 2, but only
        // if its id matches joinInvitations.
        val admitted = if (value.invitationId == null) {
            value.revision >= oldMember.joinedRevision
        } else {
            current.joinInvitations[value.sender] == value.invitationId &&
                value.revision >= oldMember.joinedRevision - 1L
        }
        if (admitted) removeMember(current, value.sender, now)
    }

    // An END from the host at or above the current revision closes the room locally. Otherwise,
    // pending invitations from that sender for the room are dropped and the room is marked closed.
    private fun receiveEnd(value: ConferenceRoomControl, now: CallInvitationClockReading) {
        val current = store.session()
        if (current != null && current.room.roomId == value.roomId && current.room.host == value.sender &&
            value.revision >= current.room.revision
        ) {
            retire(current, now, notify = false, closeGeneration = true)
            return
        }
        val pending = store.incoming().filter {
            it.control.roomId == value.roomId && it.control.sender == value.sender
        }
        if (pending.isNotEmpty()) {
            pending.forEach { store.removeIncoming(checkNotNull(it.control.invitationId)) }
            cancelQueued { it.roomId == value.roomId }
            store.closeRoom(value.roomId, now.epochMillis)
        }
    }

    // Room id, host and media mode must stay fixed and the revision must rise. Existing members
    // keep their joinedRevision, and any new member must have joined after the previous revision.
    private fun validateRosterSuccessor(before: ConferenceRoomSnapshot, after: ConferenceRoomSnapshot) {
        require(
            before.roomId == after.roomId && before.host == after.host &&
                before.mediaMode == after.mediaMode && after.revision > before.revision
        )
        require(
            after.members.all { member ->
                val old = before.members.firstOrNull { it.address == member.address }
                // With the previous snapshot at revision 3, a new member needs joinedRevision 4 or
                // more, and a member present before with joinedRevision 1 must still show 1.
                if (old == null) member.joinedRevision > before.revision else member.joinedRevision == old.joinedRevision
            }
        ) { "CONFERENCE_ROSTER_EPOCH_CHANGED" }
        val anchor = before.anchor
        if (anchor == null) {
            require(after.anchor == null)
        } else if (after.anchor != null) {
            require(after.anchor == anchor)
        } else {
            // The anchor may only be dropped once one of its two members has left.
            require(!(after.contains(anchor.first) && after.contains(anchor.second)))
        }
    }

    // Removing a non-member or the local device does nothing. With two members, removal would
    // leave no room, so the whole session is retired and the peers notified.
    private fun removeMember(value: ConferenceSessionRecord, peer: MessagingDeviceAddress, now: CallInvitationClockReading) {
        if (!value.room.contains(peer) || peer == localAddress) return
        if (value.room.members.size <= 2) {
            retire(value, now, notify = true)
            return
        }
        val room = snapshot(value.room, Math.addExact(value.room.revision, 1L), value.room.members.filterNot { it.address == peer })
        // Outstanding INVITEs carry the old snapshot, so they are withdrawn, and their recipients
        // get REMOVED at the new revision.
        store.outgoing()
            .filter { it.control.roomId == room.roomId && it.control.kind == ConferenceRoomControlKind.INVITE }
            .forEach { invitation ->
                store.removeOutgoing(checkNotNull(invitation.control.invitationId))
                cancelQueued { it.invitationId == invitation.control.invitationId }
                control(room, ConferenceRoomControlKind.REMOVED, invitation.control.recipient, now)
                    .let(store::queue)
            }
        // Controls still queued to the removed device are cancelled before its REMOVED notice is
        // queued.
        cancelQueued { it.roomId == room.roomId && it.recipient == peer }
        // readyRevision moves straight to the new revision and readinessObserved is cleared, so a
        // removal starts no readiness timeout. localReadyRevision and readyMembers reset for the
        // next ack round.
        store.saveSession(
            value.copy(
                room = room,
                readyRevision = room.revision,
                localReadyRevision = -1L,
                readyMembers = emptySet(),
                readinessObserved = null,
                joinInvitations = value.joinInvitations - peer,
            )
        )
        control(room, ConferenceRoomControlKind.REMOVED, peer, now).let(store::queue)
        broadcastRoster(room, now)
    }

    // Returns the session unchanged until the local device has acked the current revision and
    // every member is in readyMembers. Then it sends ROSTER_READY to the others and marks the
    // revision ready.
    private fun completeReadiness(
        session: ConferenceSessionRecord,
        now: CallInvitationClockReading,
    ): ConferenceSessionRecord {
        if (session.localReadyRevision != session.room.revision ||
            session.room.members.any { it.address !in session.readyMembers }
        ) {
            return session
        }
        session.room.members.filter { it.address != localAddress }.forEach { target ->
            store.queue(control(session.room, ConferenceRoomControlKind.ROSTER_READY, target.address, now))
        }
        return session.copy(
            readyRevision = session.room.revision,
            readinessObserved = null,
        )
    }
    private fun broadcastRoster(
        room: ConferenceRoomSnapshot,
        now: CallInvitationClockReading,
    ) {
        // Roster-phase controls already queued for the room are cancelled first, so only this
        // revision's roster is left to send.
        cancelQueued { it.roomId == room.roomId && it.kind in setOf(ConferenceRoomControlKind.ROSTER, ConferenceRoomControlKind.ROSTER_ACK, ConferenceRoomControlKind.ROSTER_READY) }
        room.members.filter { it.address != localAddress }.forEach {
            store.queue(control(room, ConferenceRoomControlKind.ROSTER, it.address, now, snapshot = room))
        }
    }
    // Builds the next snapshot with the given revision and members; room id, host and media mode
    // carry over.
    private fun snapshot(
        before: ConferenceRoomSnapshot,
        revision: Long,
        members: List<ConferenceRoomMember>,
    ): ConferenceRoomSnapshot {
        val addresses = members.map { it.address }
        // The anchor survives only while both of its ends are still members.
        val anchor = before.anchor
            ?.takeIf { it.first in addresses && it.second in addresses }
        return ConferenceRoomSnapshot(
            roomId = before.roomId,
            host = before.host,
            revision = revision,
            mediaMode = before.mediaMode,
            // Ordered by account id, then device id where the account ids are equal, the order
            // ConferenceRoomSnapshot requires.
            members = members.sortedWith(compareBy<ConferenceRoomMember> { it.address.accountId }.thenBy { it.address.deviceId }),
            anchor = anchor,
        )
    }
    // Each target gets an outgoing record and a queued INVITE with its own id. A deadline that is
    // not after now queues nothing.
    private fun queueInvites(
        room: ConferenceRoomSnapshot,
        targets: List<MessagingDeviceAddress>,
        now: CallInvitationClockReading,
        deadline: Long = now.epochMillis + INVITATION_TTL,
    ) {
        if (deadline <= now.epochMillis) return
        targets.forEach { target ->
            val invitation = control(
                room = room,
                kind = ConferenceRoomControlKind.INVITE,
                recipient = target,
                now = now,
                invitationId = UUID.randomUUID(),
                snapshot = room,
                deadline = deadline,
            )
            store.saveOutgoing(ConferenceInvitationRecord(invitation, now))
            store.queue(invitation)
        }
    }
    // The central timeout sweep. It runs inside the mutations and for each received control.
    private fun expire(now: CallInvitationClockReading) {
        // prune's result decides trust. When it is false, every incoming and outgoing invitation
        // is treated as expired, whatever its own deadline.
        val trusted = store.prune(now)
        store.incoming().filterNot { trusted && it.current(now) }.forEach {
            if (it.accepted) cancelAcceptedJoin(it, now)
            else {
                store.removeIncoming(checkNotNull(it.control.invitationId))
                cancelQueued { candidate -> candidate.invitationId == it.control.invitationId }
            }
            // Only an accepted join reports CONFERENCE_JOIN_EXPIRED; an invitation not yet
            // accepted vanishes silently.
            if (it.accepted) store.error("CONFERENCE_JOIN_EXPIRED")
        }
        store.outgoing().filterNot { trusted && it.current(now) }.forEach {
            store.removeOutgoing(checkNotNull(it.control.invitationId))
            cancelQueued { candidate -> candidate.invitationId == it.control.invitationId }
            // An expired ADOPT ends the still-unacknowledged room. Any other expired outgoing
            // invitation reports CONFERENCE_NO_ANSWER.
            if (it.control.kind == ConferenceRoomControlKind.ADOPT) {
                store.session()
                    ?.takeIf { session ->
                        session.room.roomId == it.control.roomId && !session.anchorAcknowledged
                    }
                    ?.let { session ->
                        retire(session, now, notify = true)
                        store.error("CONFERENCE_PEER_NOT_READY")
                    }
            } else store.error("CONFERENCE_NO_ANSWER")
        }
        // A queued control survives only while it is unexpired and either the clock is trusted or
        // the control is terminal. So END, LEAVE, DECLINE and REMOVED can still go out after a
        // rollback.
        store.queued()
            .filterNot { it.expiresAt > now.epochMillis && (trusted || it.kind in TERMINAL_CONTROLS) }
            .forEach(::cancelControl)
        val session = store.session()
        val observed = session?.readinessObserved
        // Readiness times out after 45 s, or at once when the clock cannot be trusted.
        val timedOut = observed != null && (!trusted || observed.bootId != now.bootId ||
            now.elapsedMillis < observed.elapsedMillis ||
            now.epochMillis < observed.epochMillis ||
            now.elapsedMillis - observed.elapsedMillis >= 45_000L ||
            now.epochMillis - observed.epochMillis >= 45_000L)
        // Example: readiness observed at elapsed 10_000 on the same boot times out at a reading of
        // 55_000, which is 45_000 later. A reading with another bootId, or with a smaller elapsed
        // or epoch value, times out at once.
        if (session != null && session.readyRevision < session.room.revision && timedOut) {
            // The host removes every member that joined after the last ready revision. It re-reads
            // the session for each one, because each removal saves a new record or retires the
            // room.
            if (session.role == ConferenceRoomRole.HOST) {
                session.room.members
                    .filter { it.joinedRevision > session.readyRevision && it.address != localAddress }
                    .forEach { store.session()?.let { s -> removeMember(s, it.address, now) } }
                store.error("CONFERENCE_JOIN_EXPIRED")
            } else {
                // A member leaves only when it is itself the unconfirmed newcomer; older members
                // keep waiting.
                val local = session.room.members.first { it.address == localAddress }
                if (local.joinedRevision > session.readyRevision) {
                    retire(session, now, notify = true)
                    store.error("CONFERENCE_JOIN_EXPIRED")
                }
            }
        }
        // An untrusted clock always ends the sweep by setting CONFERENCE_CLOCK_ROLLBACK.
        if (!trusted) store.error("CONFERENCE_CLOCK_ROLLBACK")
    }
    // Tears down a session and every record tied to its room. The recipients are gathered before
    // the records are removed, so END reaches both the members and the outstanding invitees.
    private fun retire(
        session: ConferenceSessionRecord,
        now: CallInvitationClockReading,
        notify: Boolean,
        closeGeneration: Boolean = session.role == ConferenceRoomRole.HOST,
        membershipFloor: Long = session.room.revision + 1,
    ) {
        val room = session.room
        val outgoing = store.outgoing().filter { it.control.roomId == room.roomId }
        val recipients = (room.members.map { it.address } + outgoing.map { it.control.recipient })
            .distinct()
            .filter { it != localAddress }
        cancelQueued { it.roomId == room.roomId }
        outgoing.forEach { store.removeOutgoing(checkNotNull(it.control.invitationId)) }
        store.incoming().filter { it.control.roomId == room.roomId }.forEach { store.removeIncoming(checkNotNull(it.control.invitationId)) }
        store.removeSession()
        // A host closes the whole room id by default. A member only raises the membership floor,
        // by default to one above the current revision, so that room's older controls are ignored
        // from then on.
        if (closeGeneration) store.closeRoom(room.roomId, now.epochMillis)
        else store.retireMembership(room.roomId, membershipFloor, now.epochMillis)
        // The member's LEAVE carries its join invitation id, so the host's receiveLeave can match
        // it against joinInvitations.
        if (notify) {
            if (session.role == ConferenceRoomRole.HOST) recipients.forEach { store.queue(control(room, ConferenceRoomControlKind.END, it, now)) }
            else store.queue(control(room, ConferenceRoomControlKind.LEAVE, room.host, now, session.joinInvitations[localAddress]))
        }
    }
    // check fails when called for a record that is not accepted or is not an INVITE.
    private fun cancelAcceptedJoin(
        record: ConferenceInvitationRecord,
        now: CallInvitationClockReading,
    ) {
        check(record.accepted && record.control.kind == ConferenceRoomControlKind.INVITE)
        store.removeIncoming(checkNotNull(record.control.invitationId))
        cancelQueued { it.invitationId == record.control.invitationId }
        store.queue(control(checkNotNull(record.control.snapshot), ConferenceRoomControlKind.LEAVE, record.control.sender, now, record.control.invitationId))
    }

    // An accepted join that has not finished yet is checked first. Otherwise, a member session
    // joined through this invitation is retired with a LEAVE.
    private fun cancelJoinCurrent(invitationId: UUID, now: CallInvitationClockReading): Boolean {
        store.incoming().firstOrNull { it.accepted && it.control.kind == ConferenceRoomControlKind.INVITE && it.control.invitationId == invitationId }?.let { accepted ->
            cancelAcceptedJoin(accepted, now)
            return true
        }
        store.session()?.takeIf { it.role == ConferenceRoomRole.MEMBER && it.joinInvitations[localAddress] == invitationId }?.let { session ->
            retire(session, now, true)
            return true
        }
        return false
    }

    // Decides at each drain step whether a queued control may still be sent; some refusals also
    // cancel the control.
    internal fun admitSend(control: ConferenceRoomControl, now: CallInvitationClockReading): Boolean {
        if (closed || !activated || !store.isQueued(control.operationId)) return false
        // Non-terminal controls are cancelled when the clock is not current; terminal controls go
        // on to the checks below.
        if (!store.clockCurrent(now) && control.kind !in TERMINAL_CONTROLS) {
            cancelControl(control); return false
        }
        // ADOPT and ADOPT_ACK wait, without being cancelled, until a local session exists for that
        // room and has acknowledged a roster revision.
        if (control.kind in setOf(ConferenceRoomControlKind.ADOPT, ConferenceRoomControlKind.ADOPT_ACK)) {
            val session = store.session()
            if (session == null || session.room?.roomId != control.roomId || session.localReadyRevision < 0L) return false
        }
        // Cancels expired controls, controls whose issue time lies after the current reading, and
        // non-terminal controls whose recipient account policy now refuses.
        if (control.expiresAt <= now.epochMillis || now.epochMillis < control.issuedAt || control.kind !in TERMINAL_CONTROLS && !allowed(control.recipient.accountId.value)) {
            cancelControl(control); return false
        }
        return true
    }

    // Every queued control the predicate matches is cancelled through cancelControl.
    private fun cancelQueued(predicate: (ConferenceRoomControl) -> Boolean) {
        store.queued().filter(predicate).forEach(::cancelControl)
    }

    // Invalidates the outbox message and removes the control from the store queue, so later drains
    // skip it.
    private fun cancelControl(control: ConferenceRoomControl) {
        val key = control.operationId.toString()
        // Keep the control's deadline unless the outbox already treats it as expired.
        if (!outbox.queue().terminallyExpired(key)) {
            outbox.setControlDeadline(key, control.expiresAt)
        }
        outbox.queue().invalidateMessage(key)
        store.removeQueued(control.operationId)
    }

    // Targets must be 1 to 8 distinct devices of a single account. That account must not already
    // appear in existing, and it must pass policy.
    private fun validateTargets(targets: List<MessagingDeviceAddress>, existing: List<MessagingDeviceAddress>) {
        require(targets.size in 1..MAX_DEVICES && targets.distinct().size == targets.size && targets.map { it.accountId }.distinct().size == 1)
        require(targets.none { target -> existing.any { it.accountId == target.accountId } } && allowed(targets.first().accountId.value))
    }

    private fun hostSession(): ConferenceSessionRecord = checkNotNull(store.session()).also { check(it.role == ConferenceRoomRole.HOST) }

    // The local account is always allowed, and a policy callback that throws counts as a refusal.
    private fun allowed(peer: String): Boolean = peer == localAddress.accountId.value || runCatching { mayCommunicateWith(peer) }.getOrDefault(false)

    // Every control gets a new operation id; drainControls uses it as the outbox message id, and
    // processInCurrentTransaction matches it to the envelope's messageId. The deadline defaults to
    // 45 s and is capped at 120 s. With now at 1_000_000, expiresAt is 1_045_000, and a requested
    // 2_000_000 becomes 1_120_000.
    private fun control(
        room: ConferenceRoomSnapshot,
        kind: ConferenceRoomControlKind,
        recipient: MessagingDeviceAddress,
        now: CallInvitationClockReading,
        invitationId: UUID? = null,
        snapshot: ConferenceRoomSnapshot? = null,
        deadline: Long = now.epochMillis + 45_000,
    ) = ConferenceRoomControl(
        room.roomId, UUID.randomUUID(), kind, localAddress, recipient, room.revision, now.epochMillis,
        minOf(deadline, now.epochMillis + 120_000), invitationId, snapshot,
    )

    // The order is: serializer lock, then the activity check, then the store transaction, then
    // publish and onCommitted. If the block throws, nothing is published and no work is signalled.
    private suspend fun <T> serializedMutation(requireActive: Boolean = true, block: () -> T): T =
        withContext(Dispatchers.IO) {
            serializer.serialized {
                if (requireActive) assertActive() else check(!closed)
                store.backend.transaction(block).also {
                    publish()
                    onCommitted()
                }
            }
        }

    // Rebuilds the whole state from the store. Every incoming invitation is listed, but only
    // outgoing INVITEs; readyRevision is -1 when there is no session.
    internal fun publish() {
        val current = store.session()
        mutableState.value = ConferenceControlState(
            current?.room,
            current?.role,
            current?.anchorAcknowledged == true,
            store.incoming().map {
                ConferencePendingInvitation(
                    checkNotNull(it.control.invitationId),
                    it.control.sender,
                    checkNotNull(it.control.snapshot),
                    if (it.control.kind == ConferenceRoomControlKind.ADOPT) ConferenceInviteKind.ADOPT_ACTIVE_CALL else ConferenceInviteKind.JOIN,
                    it.control.expiresAt,
                    it.accepted,
                )
            },
            store.outgoing().filter { it.control.kind == ConferenceRoomControlKind.INVITE }.map {
                ConferenceOutgoingInvitation(checkNotNull(it.control.invitationId), it.control.recipient, it.control.expiresAt)
            },
            store.error(), recoveredInterrupted, current?.readyRevision ?: -1L,
        )
    }

    // Fails with CONFERENCE_OWNER_CLOSED both before activate and after close.
    internal fun assertActive() {
        check(!closed && activated) { "CONFERENCE_OWNER_CLOSED" }
    }
    private companion object {
        /**
         * Upper bound on devices per invited account, used by prepareInvitee and validateTargets.
         */
        const val MAX_DEVICES = 8
        /**
         * Default invitation lifetime in milliseconds, the same 45 s as the default control
         * deadline.
         */
        const val INVITATION_TTL = 45_000L
        /**
         * How far, in milliseconds, a control's issue time may lie ahead of the local clock.
         */
        const val CLOCK_SKEW = 30_000L
        /**
         * Controls that end or refuse participation. They are still processed, and still sent,
         * when the clock is not trusted.
         */
        val TERMINAL_CONTROLS = setOf(ConferenceRoomControlKind.END, ConferenceRoomControlKind.LEAVE, ConferenceRoomControlKind.DECLINE, ConferenceRoomControlKind.REMOVED)
    }

}
