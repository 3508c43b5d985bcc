/*
 * Keeps one persisted record per incoming call scope (local device, sender, call id) so that a
 * replayed Offer, its acceptance and its End are judged against what was already seen. prepare
 * validates an Offer and creates or re-reads a PENDING record, answered promotes it to ANSWERED,
 * and ended marks it ENDED or reserves an ENDED marker when no Offer is stored yet. Every public
 * method runs inside a backend transaction and reads state through records, which drops retired
 * entries and rewrites stale PENDING ones as EXPIRED before anything else decides. Records are
 * stored under a SHA-256 hex key of the scope in a fixed binary layout, and temporary byte buffers
 * are zeroed after use.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingAccountId
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.ProtocolStateBackend
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest

/**
 * Durable ledger of incoming call Offers for the local device, keyed by call scope.
 *
 * The stable key is derived from the scope; the fingerprint covers the exact server envelope identifier and the
 * encoded Offer frame. An End delivered before its Offer leaves a scoped terminal marker.
 */
class CallInvitationLedger(
    private val backend: ProtocolStateBackend,
    private val localAddress: MessagingDeviceAddress,
    private val maxEntries: Int = 8192,
) {
    init {
        // Bounds the capacity that prepare and ended enforce and that records checks when reading
        // storage.
        require(maxEntries in 32..65_536)
    }

    fun prepare(
        signal: DurableIncomingCallSignal,
        now: CallInvitationClockReading,
        ringingTimeoutMillis: Long,
    ): CallInvitationRecord = backend.transaction {
        // The upper bound of 600,000 ms matches the largest ringing span that decode accepts.
        require(ringingTimeoutMillis in 10..600_000)
        val body = signal.frame.body as? CallSignalBody.Offer
        require(signal.sender == signal.frame.sender && signal.frame.recipient == localAddress && body != null)
        // An Offer already past its own expiry is rejected as expired rather than as invalid
        // input.
        if (signal.frame.expiresAtEpochMillis <= now.epochMillis) throw CallInvitationExpiredException()
        // Only Offers expiring within the replay window are accepted: with now at 1,000,000 the
        // frame may expire no later than 1,180,000. Because the record's retention also ends at
        // now plus this window, the record lasts at least until the Offer expires.
        require(signal.frame.expiresAtEpochMillis <= Math.addExact(now.epochMillis, MAX_OFFER_REPLAY_MILLIS))
        val scope = CallTerminalScope(localAddress, signal.sender, signal.frame.callId)
        val fingerprint = fingerprint(signal)
        val current = records(now)
        // A repeated Offer for a known scope is accepted only while its record is still PENDING,
        // carries the same fingerprint and is still inside its ringing window.
        current[scope]?.let { existing ->
            if (existing.decision != CallInvitationDecision.PENDING) throw CallInvitationExpiredException()
            if (existing.offerFingerprint != fingerprint) throw CallInvitationConflictException()
            // A retry can shorten the ringing window but never lengthen it. For example, observed
            // at 1,000 with a stored deadline of 31,000 and a timeout of 20,000 gives 21,000. Both
            // clocks are clamped by the same span, so their equal lengths, which decode checks,
            // are kept.
            val ringingEpoch = minOf(
                existing.ringingUntilEpochMillis,
                Math.addExact(existing.observedEpochMillis, ringingTimeoutMillis),
            )
            val ringingElapsed = minOf(
                existing.ringingUntilElapsedMillis,
                Math.addExact(existing.observedElapsedMillis, ringingTimeoutMillis),
            )
            if (now.epochMillis >= ringingEpoch || now.elapsedMillis >= ringingElapsed) {
                throw CallInvitationExpiredException()
            }
            // The record is written back only when the clamp changed a deadline; otherwise the
            // stored record is returned unchanged.
            return@transaction (if (existing.ringingUntilEpochMillis == ringingEpoch &&
                    existing.ringingUntilElapsedMillis == ringingElapsed) existing else
                existing.copy(ringingUntilEpochMillis = ringingEpoch, ringingUntilElapsedMillis = ringingElapsed))
                .also { if (it != existing) persist(it) }
        }
        // Capacity is checked only for new scopes; re-reads of an existing scope return before
        // this point.
        if (current.size >= maxEntries) throw IllegalStateException("Call invitation ledger full")
        // Ringing is also capped by the frame's expiry: a 60,000 ms timeout with 15,000 ms left
        // gives 15,000, so the ringing span is always positive here.
        val ringingMillis = minOf(ringingTimeoutMillis, signal.frame.expiresAtEpochMillis - now.epochMillis)
        CallInvitationRecord(
            scope = scope,
            offerFingerprint = fingerprint,
            observedEpochMillis = now.epochMillis,
            observedElapsedMillis = now.elapsedMillis,
            ringingUntilEpochMillis = Math.addExact(now.epochMillis, ringingMillis),
            ringingUntilElapsedMillis = Math.addExact(now.elapsedMillis, ringingMillis),
            bootId = now.bootId,
            retireAtEpochMillis = Math.addExact(now.epochMillis, UNANSWERED_RETENTION_MILLIS),
            decision = CallInvitationDecision.PENDING,
        ).also(::persist)
    }

    /**
     * Confirms that the exact prepared record survived acceptance and promotes it to the bounded answered retention.
     */
    fun answered(expected: CallInvitationRecord, now: CallInvitationClockReading): Boolean = backend.transaction {
        // records has already turned a PENDING record past its ringing window into EXPIRED, so
        // answering late returns false.
        val current = records(now)[expected.scope] ?: return@transaction false
        if (current.offerFingerprint != expected.offerFingerprint) return@transaction false
        // Repeated confirmation is idempotent and keeps the first promotion.
        if (current.decision == CallInvitationDecision.ANSWERED) return@transaction true
        if (current.decision != CallInvitationDecision.PENDING) return@transaction false
        // Retention is extended, never shortened, by taking the later of the old and new retire
        // times.
        current.copy(
            retireAtEpochMillis = maxOf(
                current.retireAtEpochMillis,
                Math.addExact(now.epochMillis, ANSWERED_RETENTION_MILLIS),
            ),
            decision = CallInvitationDecision.ANSWERED,
        ).also(::persist)
        true
    }

    fun ended(scope: CallTerminalScope, now: CallInvitationClockReading) = backend.transaction {
        require(scope.localRecipient == localAddress)
        val current = records(now)
        // An existing record of any decision, including ANSWERED, is overwritten as ENDED, with
        // its retention extended.
        current[scope]?.let { existing ->
            persist(existing.copy(
                retireAtEpochMillis = maxOf(existing.retireAtEpochMillis,
                    Math.addExact(now.epochMillis, ANSWERED_RETENTION_MILLIS)),
                decision = CallInvitationDecision.ENDED,
            ))
            // After this point the scope has no record, so the method falls through to create an
            // early terminal marker.
            return@transaction
        }
        // No Offer seen yet: reserve a terminal marker for the scope.
        if (current.size >= maxEntries) throw IllegalStateException("Call invitation ledger full")
        // Because the marker is ENDED, a later prepare for this scope fails as expired instead of
        // ringing. The ringing span of 10 ms keeps the record valid for decode, which requires a
        // positive span.
        CallInvitationRecord(
            scope = scope,
            offerFingerprint = "0".repeat(64),
            observedEpochMillis = now.epochMillis,
            observedElapsedMillis = now.elapsedMillis,
            ringingUntilEpochMillis = Math.addExact(now.epochMillis, EARLY_TERMINAL_RESERVATION_MILLIS),
            ringingUntilElapsedMillis = Math.addExact(now.elapsedMillis, EARLY_TERMINAL_RESERVATION_MILLIS),
            bootId = now.bootId,
            retireAtEpochMillis = Math.addExact(now.epochMillis, UNANSWERED_RETENTION_MILLIS),
            decision = CallInvitationDecision.ENDED,
        ).also(::persist)
    }

    fun records(now: CallInvitationClockReading): Map<CallTerminalScope, CallInvitationRecord> =
        backend.transaction {
            val result = LinkedHashMap<CallTerminalScope, CallInvitationRecord>()
            val entries = backend.entries(NAMESPACE)
            // Capacity is checked against raw storage before retired entries are removed.
            check(entries.size <= maxEntries) { "Call invitation state exceeds capacity" }
            entries.forEach { entry ->
                val record = try { decode(entry.value) } finally { entry.value.fill(0) }
                // Each stored key must equal the digest of the decoded scope, so a record moved
                // under another key is rejected.
                check(record.scope.localRecipient == localAddress && key(record.scope) == entry.key) {
                    "Call invitation storage scope differs"
                }
                // A wall clock earlier than any observation is treated as corruption or tampering
                // and aborts the read.
                check(now.epochMillis >= record.observedEpochMillis) { "Call invitation clock rollback" }
                if (record.retireAtEpochMillis <= now.epochMillis) {
                    backend.delete(NAMESPACE, entry.key)
                    return@forEach
                }
                // A PENDING record from another boot is expired outright because elapsed time is
                // not comparable across boots. For the same reason the elapsed-clock rollback
                // check only applies within one boot.
                val expired = record.decision == CallInvitationDecision.PENDING && (
                        record.bootId != now.bootId ||
                            now.epochMillis >= record.ringingUntilEpochMillis ||
                            now.elapsedMillis >= record.ringingUntilElapsedMillis)
                if (record.bootId == now.bootId) {
                    check(now.elapsedMillis >= record.observedElapsedMillis) { "Call invitation elapsed clock rollback" }
                }
                // The EXPIRED state is persisted so later reads and answered see the same
                // decision.
                val effective = if (expired) record.copy(decision = CallInvitationDecision.EXPIRED)
                    .also(::persist) else record
                check(result.put(effective.scope, effective) == null) { "Duplicate call invitation scope" }
            }
            result
        }

    private fun persist(record: CallInvitationRecord) {
        val encoded = encode(record)
        try { backend.put(NAMESPACE, key(record.scope), encoded) } finally { encoded.fill(0) }
    }

    /**
     * The key is the 64-character hex SHA-256 of the scope's encoding, so the same scope always
     * maps to the same key.
     */
    private fun key(scope: CallTerminalScope): String = hex(digest(scopeBytes(scope)))

    /**
     * The fingerprint binds the server envelope id and the encoded frame together, so the same
     * frame under another envelope conflicts.
     */
    private fun fingerprint(signal: DurableIncomingCallSignal): String {
        val frame = RavenCallSignalingV1.encode(signal.frame)
        val envelopeBytes = utf8(signal.serverEnvelopeId, 512)
        return try {
            val output = ByteArrayOutputStream()
            DataOutputStream(output).use { stream ->
                stream.writeInt(envelopeBytes.size)
                stream.write(envelopeBytes)
                stream.writeInt(frame.size)
                stream.write(frame)
            }
            hex(digest(output.toByteArray()))
        } finally {
            frame.fill(0)
            envelopeBytes.fill(0)
        }
    }

    private fun scopeBytes(scope: CallTerminalScope): ByteArray = ByteArrayOutputStream().also { output ->
        DataOutputStream(output).use { stream -> writeScope(stream, scope) }
    }.toByteArray()

    private fun encode(record: CallInvitationRecord): ByteArray = ByteArrayOutputStream().also { output ->
        DataOutputStream(output).use { stream ->
            stream.writeInt(MAGIC)
            stream.writeByte(VERSION)
            // The decision is stored by enum ordinal, so reordering CallInvitationDecision entries
            // changes the meaning of stored records.
            stream.writeByte(record.decision.ordinal)
            writeScope(stream, record.scope)
            writeString(stream, record.offerFingerprint, 64)
            stream.writeLong(record.observedEpochMillis)
            stream.writeLong(record.observedElapsedMillis)
            stream.writeLong(record.ringingUntilEpochMillis)
            stream.writeLong(record.ringingUntilElapsedMillis)
            writeString(stream, record.bootId, 128)
            stream.writeLong(record.retireAtEpochMillis)
        }
    }.toByteArray()

    private fun decode(bytes: ByteArray): CallInvitationRecord {
        // Sizes outside 128..2048 bytes are rejected before any parsing.
        check(bytes.size in 128..2048) { "Call invitation record size invalid" }
        return DataInputStream(ByteArrayInputStream(bytes)).use { stream ->
            check(stream.readInt() == MAGIC && stream.readUnsignedByte() == VERSION) { "Call invitation record version invalid" }
            val decision = CallInvitationDecision.entries.getOrNull(stream.readUnsignedByte())
                ?: throw IllegalStateException("Call invitation decision invalid")
            val scope = CallTerminalScope(readAddress(stream), readAddress(stream), CallId(readString(stream, 36)))
            val fingerprint = readString(stream, 64)
            check(fingerprint.matches(Regex("[0-9a-f]{64}")))
            val observedEpoch = stream.readLong()
            val observedElapsed = stream.readLong()
            val ringingEpoch = stream.readLong()
            val ringingElapsed = stream.readLong()
            val bootId = readString(stream, 128)
            val retention = stream.readLong()
            // These checks re-verify the invariants that prepare and ended create: positive and
            // equal ringing spans on both clocks, no longer than 600,000 ms.
            check(observedEpoch > 0 && observedElapsed >= 0 && ringingEpoch > observedEpoch && ringingElapsed > observedElapsed)
            check(ringingEpoch - observedEpoch == ringingElapsed - observedElapsed &&
                ringingEpoch - observedEpoch <= 600_000L)
            // Retention must not end before ringing does, and available() == 0 rejects trailing
            // bytes after the last field.
            check(retention >= ringingEpoch && bootId.matches(Regex("[A-Za-z0-9._:-]{1,128}")) && stream.available() == 0)
            CallInvitationRecord(scope, fingerprint, observedEpoch, observedElapsed, ringingEpoch, ringingElapsed,
                bootId, retention, decision)
        }
    }

    private fun writeScope(stream: DataOutputStream, scope: CallTerminalScope) {
        writeAddress(stream, scope.localRecipient)
        writeAddress(stream, scope.sender)
        writeString(stream, scope.callId.value, 36)
    }

    private fun writeAddress(stream: DataOutputStream, address: MessagingDeviceAddress) {
        writeString(stream, address.accountId.value, 512)
        stream.writeInt(address.deviceId)
    }

    private fun readAddress(stream: DataInputStream): MessagingDeviceAddress = MessagingDeviceAddress(
        accountId = MessagingAccountId(readString(stream, 512)),
        deviceId = stream.readInt(),
    )

    private fun utf8(value: String, max: Int): ByteArray =
        require(!value.contains('\u0000')).let {
            value.encodeToByteArray(throwOnInvalidSequence = true).also {
                require(it.size in 1..max)
            }
        }

    private fun writeString(stream: DataOutputStream, value: String, max: Int) {
        utf8(value, max).also { bytes ->
            try { stream.writeInt(bytes.size); stream.write(bytes) } finally { bytes.fill(0) }
        }
    }

    private fun readString(stream: DataInputStream, max: Int): String {
        val size = stream.readInt()
        // Comparing the size with available() rejects a forged length before allocating the
        // buffer.
        check(size in 1..max && size <= stream.available())
        val bytes = ByteArray(size)
        stream.readFully(bytes)
        return try {
            bytes.decodeToString(throwOnInvalidSequence = true).also {
                check(!it.contains('\u0000'))
            }
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * The input is zeroed after hashing, so callers must not reuse the array passed in.
     */
    private fun digest(bytes: ByteArray): ByteArray = try {
        MessageDigest.getInstance("SHA-256").digest(bytes)
    } finally {
        bytes.fill(0)
    }

    /**
     * The digest bytes are zeroed after formatting; each byte becomes two lowercase hex digits,
     * which gives the 64 characters that decode's pattern expects.
     */
    private fun hex(bytes: ByteArray): String = try {
        bytes.joinToString("") { "%02x".format(it) }
    } finally {
        bytes.fill(0)
    }

    private companion object {
        const val MAGIC = 0x52434931
        const val NAMESPACE = "calls.invitation.v1"
        const val VERSION = 1
        const val MAX_OFFER_REPLAY_MILLIS = 3 * 60 * 1000L
        /**
         * Both retentions equal the replay window, so a record outlives any Offer that prepare
         * could still accept for its scope.
         */
        const val UNANSWERED_RETENTION_MILLIS = MAX_OFFER_REPLAY_MILLIS
        const val ANSWERED_RETENTION_MILLIS = MAX_OFFER_REPLAY_MILLIS
        const val EARLY_TERMINAL_RESERVATION_MILLIS = 10L
    }
}
