/*
 * Keeps incoming call signals durably, one record per server envelope, in a per-device namespace
 * of the decryptor's state backend. process first rejects signals for another device, then returns
 * any record already stored for the envelope, and only then checks the clock and capacity before
 * decrypting and writing an Accepted or Dropped record inside the decryptor's finalize callback.
 * Readers list live accepted signals in delivery order, and consumers delete one only while the
 * stored record still matches what they hold. Drop audits leave when their ACK completes or when
 * pruning finds them expired. Records use a versioned binary layout, and every byte buffer is
 * zeroed once it has been used.
 */
package com.taltavex.core.calls

import com.taltavex.core.network.IncomingOpaqueCallSignal
import com.taltavex.core.protocol.MessagingAccountId
import com.taltavex.core.protocol.MessagingDeviceAddress
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.util.Base64

/**
 * The device's durable inbox of incoming call signals. A fetched signal is decrypted, validated
 * and stored in one protocol-store transaction: an accepted signal waits here until the call
 * runtime consumes it; a dropped one leaves an audit until its transport ACK completes. The inbox
 * also keeps the device's terminal call scopes, its call invitations and its outgoing wire
 * sequence, all in the decryptor's protocol state backend.
 */
class PersistentIncomingCallSignalInbox(
    private val decryptor: PersistentLibSignalCallSignalingDecryptor,
    private val maxRecords: Int = 4_096,
) {
    /**
     * Both kinds share the envelope id and sender, which encode writes first; a kind byte written
     * after them selects the fields that follow.
     */
    sealed interface PersistedRecord {
        val serverEnvelopeId: String
        val sender: MessagingDeviceAddress

        /**
         * acceptedAtEpochMillis is copied from the fetched signal, not from the local clock, and
         * it decides which call is delivered first.
         */
        data class Accepted(
            override val serverEnvelopeId: String,
            override val sender: MessagingDeviceAddress,
            val frame: CallSignalingFrame,
            val acceptedAtEpochMillis: Long,
        ) : PersistedRecord

        /** A terminally dropped signal, kept until its ACK completes or its audit expires. */
        data class Dropped(
            override val serverEnvelopeId: String,
            override val sender: MessagingDeviceAddress,
            val code: String,
            val createdAtEpochMillis: Long,
            val retainedUntilEpochMillis: Long,
        ) : PersistedRecord
    }

    /**
     * Every terminal scope and terminal commit must name this address as its local recipient, or
     * the require checks below throw.
     */
    val localAddress: MessagingDeviceAddress = decryptor.boundLocalAddress
    private val backend = decryptor.stateBackend
    /**
     * The terminal ledger and the invitation ledger below store their data in the same backend as
     * the inbox records.
     */
    private val terminals = CallTerminalDispositionLedger(backend)
    private val invitationLedger = CallInvitationLedger(backend, localAddress)
    // URL-safe Base64 of the digest (43 characters) keeps the namespace within the state backend's 64.
    private val namespace = "calls.inbox.v1.${Base64.getUrlEncoder().withoutPadding().encodeToString(digest("${localAddress.accountId.value}\u0000${localAddress.deviceId}"))}"
    /**
     * Guards only pendingCommits and invitationClock; the records themselves are protected by
     * backend transactions.
     */
    private val lock = Any()
    /**
     * A set, so beginning the same scope twice leaves a single entry, and one commit clears it.
     */
    private val pendingCommits = mutableSetOf<CallTerminalScope>()
    /**
     * Stays null until configureInvitationClock is called; until then recordTerminal updates only
     * the terminal ledger.
     */
    private var invitationClock: CallInvitationClock? = null

    init {
        // Checked in init, so an inbox with a capacity outside 32 to 65,536 records is never
        // constructed.
        require(maxRecords in 32..65_536) { "Call signal inbox capacity out of range" }
    }

    /**
     * The order of the steps matters: recipient check, then redelivery lookup, then clock, then
     * capacity, then decryption.
     */
    fun process(signal: IncomingOpaqueCallSignal): CallSignalIngressDisposition {
        // A signal for another device is reported as a drop with alreadyDurable false, but no
        // audit is written for it.
        if (signal.recipient != localAddress) {
            return CallSignalIngressDisposition.TerminalDrop(
                signal.serverEnvelopeId, signal.sender, "CALL_SIGNAL_WRONG_OUTER_RECIPIENT", false,
            )
        }
        // A redelivery before the ACK completed finds the record it left the first time.
        backend.transaction { read(signal.serverEnvelopeId) }?.let { return dispositionOf(it, alreadyDurable = true) }
        // The clock is checked only after the redelivery lookup, so a signal that is already
        // stored is still reported while the clock is invalid.
        val now = decryptor.currentTimeForInbox()
            ?: return CallSignalIngressDisposition.RetryableFailure("CALL_SIGNAL_CLOCK_INVALID")
        // The count includes both accepted records and drop audits; at the default of 4,096, a
        // full inbox makes every new signal retryable until records are consumed or pruned.
        if (backend.transaction { backend.entries(namespace).size } >= maxRecords) {
            return CallSignalIngressDisposition.RetryableFailure("CALL_SIGNAL_INBOX_FULL")
        }
        // The record is built and written inside the callback, so the stored record reflects the
        // decryption result handed to it.
        return decryptor.decryptAndFinalize(signal) { result ->
            val record = when (result) {
                is CallSignalingDecryptionResult.Accepted -> PersistedRecord.Accepted(
                    signal.serverEnvelopeId, signal.sender, result.frame, signal.acceptedAtEpochMillis,
                )
                else -> PersistedRecord.Dropped(
                    serverEnvelopeId = signal.serverEnvelopeId,
                    sender = signal.sender,
                    code = dropCode(result),
                    createdAtEpochMillis = now,
                    retainedUntilEpochMillis = boundedCallAuditExpiry(now, signal.expiresAtEpochMillis),
                )
            }
            write(record)
            // alreadyDurable is false here and true on the redelivery path, which lets the caller
            // tell a first delivery from a repeat.
            dispositionOf(record, alreadyDurable = false)
        }
    }

    /**
     * Only a Dropped record is deleted; an Accepted record under the same envelope id stays until
     * a consumer takes it.
     */
    fun completeTerminalAck(serverEnvelopeId: String) = backend.transaction {
        if (read(serverEnvelopeId) is PersistedRecord.Dropped) backend.delete(namespace, key(serverEnvelopeId))
    }

    /** Audits dated after now are kept: the clock moved backwards since they were written. */
    fun pruneExpiredTerminalAudits(nowEpochMillis: Long): CallTerminalAuditPrune = backend.transaction {
        // Example with now = 1000: an audit created at 1200 is counted as rollback and kept; one
        // created at 500 and retained until 900 is deleted; one retained until 1500 is kept and
        // counted nowhere.
        var retired = 0
        var rollback = 0
        readAll().filterIsInstance<PersistedRecord.Dropped>().forEach { audit ->
            when {
                audit.createdAtEpochMillis > nowEpochMillis -> rollback += 1
                audit.retainedUntilEpochMillis <= nowEpochMillis -> {
                    backend.delete(namespace, key(audit.serverEnvelopeId))
                    retired += 1
                }
            }
        }
        CallTerminalAuditPrune(retired = retired, retainedForClockRollback = rollback)
    }

    fun pendingAccepted(limit: Int, nowEpochMillis: Long): List<DurableIncomingCallSignal> =
        readLiveAccepted(nowEpochMillis).take(limit).map(::durable)

    /**
     * The limit applies only to the ready list. Retained ids that are no longer live, because they
     * were consumed or have expired, are left out of visibleRetained.
     */
    fun pendingDeliveryBatch(
        limit: Int,
        retainedEnvelopeIds: Set<String>,
        nowEpochMillis: Long,
    ): DurableCallSignalDeliveryBatch {
        val live = readLiveAccepted(nowEpochMillis)
        val ready = live.filterNot { it.serverEnvelopeId in retainedEnvelopeIds }.take(limit).map(::durable)
        val visibleRetained = live.map { it.serverEnvelopeId }.filterTo(LinkedHashSet()) { it in retainedEnvelopeIds }
        return DurableCallSignalDeliveryBatch(ready, visibleRetained)
    }

    /**
     * Returns only hangups and rejects for this call from the given senders, in the same delivery
     * order as readLiveAccepted.
     */
    fun pendingTerminalControls(
        callId: CallId,
        eligibleSenders: Set<MessagingDeviceAddress>,
        limit: Int,
        nowEpochMillis: Long,
    ): List<DurableIncomingCallSignal> = readLiveAccepted(nowEpochMillis).filter { record ->
        record.frame.callId == callId &&
            record.sender in eligibleSenders &&
            (record.frame.body is CallSignalBody.Hangup || record.frame.body is CallSignalBody.Reject)
    }.take(limit).map(::durable)

    /**
     * Rebuilds the stored Accepted record and compares it with == to the given signal, so a
     * missing or Dropped record yields false.
     */
    fun isAcceptedPending(signal: DurableIncomingCallSignal): Boolean = backend.transaction {
        (read(signal.serverEnvelopeId) as? PersistedRecord.Accepted)?.let(::durable) == signal
    }

    /**
     * Unlike the overload below, this does no expiry check and no content check; it returns false
     * for a missing or Dropped record.
     */
    fun consumeAccepted(serverEnvelopeId: String): Boolean = backend.transaction {
        if (read(serverEnvelopeId) !is PersistedRecord.Accepted) return@transaction false
        backend.delete(namespace, key(serverEnvelopeId))
        true
    }

    /** Consumes only this exact signal, and only while it has not expired. */
    fun consumeAccepted(signal: DurableIncomingCallSignal, nowEpochMillis: Long): Boolean = backend.transaction {
        // Expiry is inclusive: with expiresAt = 1000 and now = 1000 the signal is refused and
        // nothing is deleted.
        if (signal.frame.expiresAtEpochMillis <= nowEpochMillis) return@transaction false
        if ((read(signal.serverEnvelopeId) as? PersistedRecord.Accepted)?.let(::durable) != signal) {
            return@transaction false
        }
        backend.delete(namespace, key(signal.serverEnvelopeId))
        true
    }

    /**
     * An accepted offer stays in the inbox while its invitation waits for the user; a signal already
     * consumed reports so, and an expired one is refused.
     */
    fun retainAcceptedUntilDecision(signal: DurableIncomingCallSignal, nowEpochMillis: Long): CallSignalRetention =
        backend.transaction {
            // A missing or Dropped record counts as Consumed; a changed or expired record counts
            // as Refused.
            val stored = read(signal.serverEnvelopeId) as? PersistedRecord.Accepted
                ?: return@transaction CallSignalRetention.Consumed
            when {
                durable(stored) != signal -> CallSignalRetention.Refused
                stored.frame.expiresAtEpochMillis <= nowEpochMillis -> CallSignalRetention.Refused
                else -> CallSignalRetention.Retained
            }
        }

    fun recordTerminal(scope: CallTerminalScope, nowEpochMillis: Long) {
        // The clock is read outside the lock; only the field lookup is synchronized.
        require(scope.localRecipient == localAddress) { "Call terminal scope belongs to another device" }
        terminals.record(scope, nowEpochMillis)
        synchronized(lock) { invitationClock }?.let { clock -> invitationLedger.ended(scope, clock.read()) }
    }

    fun isTerminal(scope: CallTerminalScope, nowEpochMillis: Long): Boolean =
        scope in terminals.activeScopes(nowEpochMillis)

    fun beginTerminalCommit(scope: CallTerminalScope): CallTerminalCommitAttempt {
        require(scope.localRecipient == localAddress) { "Call terminal scope belongs to another device" }
        // The scope counts as pending from here until commitTerminal returns.
        synchronized(lock) { pendingCommits += scope }
        // The attempt holds this inbox, and commitTerminal checks that reference with ===.
        return CallTerminalCommitAttempt(scope, this)
    }

    fun commitTerminal(attempt: CallTerminalCommitAttempt, nowEpochMillis: Long) {
        require(attempt.owner === this) { "Call terminal attempt belongs to another inbox" }
        // If recording throws, the next line is skipped and the scope stays pending.
        recordTerminal(attempt.scope, nowEpochMillis)
        synchronized(lock) { pendingCommits -= attempt.scope }
    }

    fun terminalCommitPending(scope: CallTerminalScope): Boolean = synchronized(lock) { scope in pendingCommits }

    fun configureInvitationClock(clock: CallInvitationClock) = synchronized(lock) { invitationClock = clock }

    fun prepareInvitation(
        signal: DurableIncomingCallSignal,
        reading: CallInvitationClockReading,
        duration: Long,
    ): CallInvitationRecord = invitationLedger.prepare(signal, reading, duration)

    fun answerInvitation(expected: CallInvitationRecord, reading: CallInvitationClockReading): Boolean =
        invitationLedger.answered(expected, reading)

    /**
     * The fingerprint must match as well, so a different offer stored under the same scope does
     * not count as pending.
     */
    fun invitationPending(expected: CallInvitationRecord, reading: CallInvitationClockReading): Boolean {
        val current = invitationLedger.records(reading)[expected.scope] ?: return false
        return current.offerFingerprint == expected.offerFingerprint &&
            current.decision == CallInvitationDecision.PENDING
    }

    /**
     * Each call creates a new counter over the same backend and address.
     */
    fun outgoingWireSequenceCounter(): PersistentCallWireSequenceCounter =
        PersistentCallWireSequenceCounter(backend, localAddress)

    /**
     * Live accepted signals in delivery order: calls by their earliest accepted signal (then by
     * recipient, sender and call id), and within a call by wire sequence.
     */
    private fun readLiveAccepted(nowEpochMillis: Long): List<PersistedRecord.Accepted> {
        // All records are read in a single transaction; a frame is live only while its expiry is
        // strictly after now.
        val accepted = backend.transaction { readAll() }
            .filter(PersistentIncomingCallSignalInboxIsAcceptedRecord::invoke)
            .map { it as PersistedRecord.Accepted }
            .filter { it.frame.expiresAtEpochMillis > nowEpochMillis }
        // Grouping by scope keeps each sender's call together, and each group is then ordered as
        // one unit.
        val byScope = accepted.groupBy { CallTerminalScope(localAddress, it.sender, it.frame.callId) }
        val callOrder = PersistentIncomingCallSignalInboxThenByCallId<Any?>(
            PersistentIncomingCallSignalInboxThenBySenderDevice<Any?>(
                PersistentIncomingCallSignalInboxThenBySenderAccount<Any?>(
                    PersistentIncomingCallSignalInboxThenByRecipientDevice<Any?>(
                        PersistentIncomingCallSignalInboxThenByRecipientAccount<Any?>(
                            PersistentIncomingCallSignalInboxByEarliestAcceptance<Any?>(),
                        ),
                    ),
                ),
            ),
        )
        val signalOrder = PersistentIncomingCallSignalInboxThenByEnvelopeId<Any?>(
            PersistentIncomingCallSignalInboxBySequence<Any?>(),
        )
        // Groups are sorted first and then flattened, so the signals of one call stay next to each
        // other in the result.
        return byScope.entries.sortedWith(callOrder).flatMap { (_, records) -> records.sortedWith(signalOrder) }
    }

    private fun durable(record: PersistedRecord.Accepted) = DurableIncomingCallSignal(
        serverEnvelopeId = record.serverEnvelopeId,
        sender = record.sender,
        frame = record.frame,
        acceptedAtEpochMillis = record.acceptedAtEpochMillis,
    )

    private fun dispositionOf(record: PersistedRecord, alreadyDurable: Boolean): CallSignalIngressDisposition =
        when (record) {
            is PersistedRecord.Accepted -> CallSignalIngressDisposition.Accepted(durable(record), alreadyDurable)
            is PersistedRecord.Dropped -> CallSignalIngressDisposition.TerminalDrop(
                record.serverEnvelopeId, record.sender, record.code, alreadyDurable,
            )
        }

    /**
     * process passes only non-accepted results here, so the Accepted branch is unreachable there.
     */
    private fun dropCode(result: CallSignalingDecryptionResult): String = when (result) {
        is CallSignalingDecryptionResult.Accepted -> error("An accepted signal is not dropped")
        CallSignalingDecryptionResult.SignalReplayRejected -> "CALL_SIGNAL_REPLAY"
        is CallSignalingDecryptionResult.ValidationRejected -> "CALL_SIGNAL_${result.reason.name}"
        is CallSignalingDecryptionResult.SecurityRejected -> result.code
        is CallSignalingDecryptionResult.Malformed -> result.code
    }

    /**
     * The backend's bytes are zeroed after decoding, even when decoding throws.
     */
    private fun read(serverEnvelopeId: String): PersistedRecord? =
        backend.get(namespace, key(serverEnvelopeId))?.let { bytes -> try { decode(bytes) } finally { bytes.fill(0) } }

    private fun readAll(): List<PersistedRecord> = backend.entries(namespace).map { entry ->
        try { decode(entry.value) } finally { entry.value.fill(0) }
    }

    private fun write(record: PersistedRecord) {
        val bytes = encode(record)
        try { backend.put(namespace, key(record.serverEnvelopeId), bytes) } finally { bytes.fill(0) }
    }

    /**
     * A SHA-256 hex key is always 64 characters long, whatever the length of the envelope id.
     */
    private fun key(serverEnvelopeId: String): String = hex(digest(serverEnvelopeId))

    /**
     * The layout is version, envelope id, sender account, sender device, kind byte, then the
     * fields of that kind; decode must read them in the same order.
     */
    private fun encode(record: PersistedRecord): ByteArray = ByteArrayOutputStream().also { bytes ->
        DataOutputStream(bytes).use { out ->
            out.writeByte(VERSION)
            // writeUTF throws if a string encodes to more than 65,535 bytes.
            out.writeUTF(record.serverEnvelopeId)
            out.writeUTF(record.sender.accountId.value)
            out.writeInt(record.sender.deviceId)
            when (record) {
                is PersistedRecord.Accepted -> {
                    out.writeByte(KIND_ACCEPTED)
                    out.writeLong(record.acceptedAtEpochMillis)
                    // The frame is length-prefixed with an int, so decode knows how many bytes to
                    // read.
                    val frame = RavenCallSignalingV1.encode(record.frame)
                    try {
                        out.writeInt(frame.size)
                        out.write(frame)
                    } finally {
                        frame.fill(0)
                    }
                }
                is PersistedRecord.Dropped -> {
                    out.writeByte(KIND_DROPPED)
                    out.writeUTF(record.code)
                    out.writeLong(record.createdAtEpochMillis)
                    out.writeLong(record.retainedUntilEpochMillis)
                }
            }
        }
    }.toByteArray()

    private fun decode(bytes: ByteArray): PersistedRecord = DataInputStream(ByteArrayInputStream(bytes)).use { input ->
        check(input.readUnsignedByte() == VERSION) { "Unknown call signal inbox record" }
        val envelopeId = input.readUTF()
        val sender = MessagingDeviceAddress(MessagingAccountId(input.readUTF()), input.readInt())
        when (input.readUnsignedByte()) {
            KIND_ACCEPTED -> {
                val acceptedAt = input.readLong()
                val size = input.readInt()
                // The size is checked before allocating, so a zero or negative length, or one over
                // 81,920 bytes, is rejected.
                check(size in 1..MAX_FRAME_BYTES) { "Invalid call signal inbox frame" }
                val frame = ByteArray(size).also(input::readFully)
                try {
                    PersistedRecord.Accepted(envelopeId, sender, RavenCallSignalingV1.decode(frame), acceptedAt)
                } finally {
                    frame.fill(0)
                }
            }
            // Kotlin evaluates arguments left to right, so code, createdAt and retainedUntil are
            // read in the order encode wrote them.
            KIND_DROPPED -> PersistedRecord.Dropped(envelopeId, sender, input.readUTF(), input.readLong(), input.readLong())
            else -> error("Unknown call signal inbox record kind")
        }
    }

    private companion object {
        const val VERSION = 1
        const val KIND_ACCEPTED = 1
        const val KIND_DROPPED = 2
        const val MAX_FRAME_BYTES = 80 * 1024

        fun digest(text: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))

        /**
         * Each byte becomes two lowercase hex digits, so a 32-byte digest gives 64 characters.
         */
        fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
    }
}
