/*
 * Keeps the retention state of ephemeral chat messages in a table of the encrypted database and
 * checks each row against the backend session captured at construction. Outgoing messages start as
 * PENDING rows through enqueue. prepareCompleteFanout then stamps send and expiry times from a
 * persisted retention clock, once the outbox holds a ciphertext for every recipient device.
 * Incoming frames are stored through receive. Every row is loaded through record(), which rejects
 * any row breaking its type or state rules. Rows end as EXPIRED or CONSUMED through retire, which
 * wipes their content, and suspend entry points run their work on Dispatchers.IO.
 */
package com.taltavex.core.messaging

import com.taltavex.core.database.RavenEncryptedDatabase
import com.taltavex.core.network.BackendSessionConfiguration
import com.taltavex.core.network.ContentPolicyApi
import com.taltavex.core.network.OneViewClaimNonce
import com.taltavex.core.network.OneViewClaimPermission
import com.taltavex.core.network.OneViewRegistration
import com.taltavex.core.network.SqlCipherBackendSessionStore
import com.taltavex.core.protocol.EncryptedDeviceEnvelope
import com.taltavex.core.protocol.EphemeralBodyKind
import com.taltavex.core.protocol.EphemeralMessageFrame
import com.taltavex.core.protocol.EphemeralMessagePolicy
import com.taltavex.core.protocol.EphemeralOneViewReference
import com.taltavex.core.protocol.RavenEphemeralProtocol
import com.taltavex.core.protocol.TransactionalE2eeOutbox
import java.io.Closeable
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/** Ephemeral message retention state kept in the encrypted database and bound to the captured backend session. */
internal class SqlCipherEphemeralMessageAccess(
    private val database: RavenEncryptedDatabase,
    private val repository: DefaultLocalChatRepository,
    private val outbox: TransactionalE2eeOutbox,
    private val capturedSession: BackendSessionConfiguration,
    private val timeSource: MessageRetentionTimeSource,
) : EphemeralMessageAccess {
    /**
     * One validated row of the retention table that owns its three byte arrays; every record()
     * result in this class is closed through use or close(), so the arrays are zeroed once the
     * caller is done.
     */
    internal data class Record(
        val id: String,
        val conversationId: String,
        val outgoing: Boolean,
        val sourceAccount: String,
        val sourceDevice: Int,
        val recipientAccount: String,
        val kind: EphemeralBodyKind,
        val selection: MessageRetentionSelection,
        val state: MessageRetentionState,
        val prepared: Boolean,
        val sentAt: Long?,
        val expiresAt: Long?,
        val epoch: Long?,
        val body: ByteArray,
        val bodyDigest: ByteArray,
        val fileId: String?,
        val mime: String?,
        val size: Long?,
        val secret: ByteArray?,
        val registered: Boolean,
    ) : Closeable {
        /**
         * Zeroes the arrays in place, so body, digest and secret must not be read after the record
         * is closed.
         */
        override fun close() {
            body.fill(0)
            bodyDigest.fill(0)
            secret?.fill(0)
        }

        /**
         * Builds presentation metadata; the elapsed-realtime expiry is given only for a LIVE row
         * whose epoch matches a reading that can prepare and whose expiry is still ahead, and is
         * null otherwise.
         */
        fun metadata(reading: RetentionClockReading? = null) = MessageRetentionMetadata(
            selection.mode,
            expiresAt,
            state,
            mime,
            size,
            if (
                state == MessageRetentionState.LIVE &&
                reading?.canPrepare == true &&
                epoch == reading.anchor.epoch &&
                expiresAt != null &&
                expiresAt > reading.anchor.effective
            ) {
                // Maps the wall-clock time left onto the elapsed timeline: with anchor elapsed
                // 10_000, effective 1_000_000 and expiresAt 1_060_000 the result is 70_000;
                // addExact throws ArithmeticException instead of wrapping.
                Math.addExact(reading.anchor.elapsed, expiresAt - reading.anchor.effective)
            } else {
                null
            },
        )

        // Keeps private content out of logs.
        override fun toString() = "RetentionRecord([REDACTED])"

        /**
         * Combines every field with the usual multiplier of 31 and hashes the byte arrays by
         * content, so two records with equal bytes get the same hash.
         */
        override fun hashCode(): Int {
            var result = id.hashCode()
            result = 31 * result + conversationId.hashCode()
            result = 31 * result + outgoing.hashCode()
            result = 31 * result + sourceAccount.hashCode()
            result = 31 * result + sourceDevice
            result = 31 * result + recipientAccount.hashCode()
            result = 31 * result + kind.hashCode()
            result = 31 * result + selection.hashCode()
            result = 31 * result + state.hashCode()
            result = 31 * result + prepared.hashCode()
            result = 31 * result + (sentAt?.hashCode() ?: 0)
            result = 31 * result + (expiresAt?.hashCode() ?: 0)
            result = 31 * result + (epoch?.hashCode() ?: 0)
            result = 31 * result + body.contentHashCode()
            result = 31 * result + bodyDigest.contentHashCode()
            result = 31 * result + (fileId?.hashCode() ?: 0)
            result = 31 * result + (mime?.hashCode() ?: 0)
            result = 31 * result + (size?.hashCode() ?: 0)
            result = 31 * result + (secret?.contentHashCode() ?: 0)
            result = 31 * result + registered.hashCode()
            return result
        }
    }

    /**
     * True only when this instance was built from the very same database, repository and outbox
     * objects, compared by identity, and from a session that sameSessionAs accepts.
     */
    internal fun isBoundTo(
        database: RavenEncryptedDatabase,
        repository: LocalChatRepository,
        outbox: TransactionalE2eeOutbox,
        capturedSession: BackendSessionConfiguration,
    ) =
        this.database === database &&
            this.repository === repository &&
            this.outbox === outbox &&
            this.capturedSession.sameSessionAs(capturedSession)

    /**
     * Yields the stored selection only for an outgoing row that is not yet EXPIRED or CONSUMED; an
     * unknown id, an incoming row or a terminal row gives null.
     */
    override suspend fun selectionForOutgoing(messageId: String): MessageRetentionSelection? =
        io {
            transaction {
                record(messageId)?.use { record ->
                    record.selection
                        .takeIf { record.outgoing && record.state !in TERMINAL }
                }
            }
        }

    /**
     * Runs the bounded pending query on Dispatchers.IO; limit must lie in 1..500.
     */
    override suspend fun pendingOutgoingMessageIds(limit: Int): List<String> =
        io { pendingOutgoingMessageIdsInIo(limit) }

    /**
     * Retires at most limit overdue prepared rows on Dispatchers.IO and returns how many were
     * selected.
     */
    override suspend fun reconcile(limit: Int): Int =
        io { reconcileInIo(limit) }

    /**
     * Expires an outgoing message and then refreshes its conversation's presentation outside the
     * transaction; an unknown id does nothing and an incoming id fails require.
     */
    override suspend fun cancelOutgoing(messageId: String) {
        io {
            val conversation =
                transaction {
                    record(messageId)?.use { record ->
                        require(record.outgoing)
                        // clock() both reads and persists the advanced anchor, so that write
                        // happens even when retire returns early for a row that is already
                        // terminal.
                        retire(record, MessageRetentionState.EXPIRED, clock().anchor.effective)
                        record.conversationId
                    }
                }
            // Rows stored by receive may carry an empty conversation id when the frame arrived
            // unusable, and those have nothing to refresh.
            if (!conversation.isNullOrEmpty()) {
                repository.refreshRetentionPresentation(setOf(conversation))
            }
        }
    }

    /**
     * Only reads the conversation id and asks the repository to redraw it; the retention row
     * itself is not changed.
     */
    override suspend fun refreshPresentation(messageId: String) {
        io {
            val conversation =
                transaction { record(messageId)?.use { it.conversationId } }
            if (!conversation.isNullOrEmpty()) {
                repository.refreshRetentionPresentation(setOf(conversation))
            }
        }
    }

    /**
     * Not suspend: the caller's thread runs the whole transaction, including the prepare callback,
     * which must leave exactly one ciphertext per device in the outbox before it returns.
     */
    override fun prepareCompleteFanout(
        messageId: String,
        recipientAccountId: String,
        fullDeviceIds: List<Int>,
        prepare: (EphemeralMessagePolicy, EphemeralBodyKind, ByteArray) -> Unit,
    ): MessageRetentionMetadata =
        transaction {
            val id = messageId
            val recipient = recipientAccountId
            // Device ids must be strictly ascending, unique, positive and at most 256 in number:
            // [1,3,7] passes, while [3,1] or [1,1] fail because they differ from their distinct
            // sorted form.
            require(
                fullDeviceIds.isNotEmpty() &&
                    fullDeviceIds.size <= 256 &&
                    fullDeviceIds == fullDeviceIds.distinct().sorted() &&
                    fullDeviceIds.all { it in 1..Int.MAX_VALUE }
            )
            (record(id) ?: fail("UNKNOWN_EPHEMERAL_MESSAGE")).use { record ->
                require(record.outgoing && record.recipientAccount == recipient)
                val reading = clock()
                // The lazy message lambda calls fail, which throws MessageRetentionException with
                // the code before check could build an IllegalStateException.
                check(live(record, reading)) { fail("EPHEMERAL_CONTENT_UNAVAILABLE") }
                // When the row is already prepared, a repeat call just returns the current
                // metadata. It first checks that any ciphertexts already in the outbox cover
                // exactly the requested devices, and an empty outbox skips that comparison.
                if (record.prepared) {
                    outbox
                        .ciphertextsForMessage(id)
                        .takeIf { it.isNotEmpty() }
                        ?.let {
                            require(
                                it.map { message -> message.envelope.recipient.deviceId }.sorted() ==
                                    fullDeviceIds
                            )
                        }
                    return@transaction record.metadata(reading)
                }
                // The send time is the clock's effective time, so a fresh preparation needs a
                // reading that can prepare.
                check(reading.canPrepare) { fail("RETENTION_CLOCK_UNAVAILABLE") }
                val sent = reading.anchor.effective
                // Guards the addition below: with a ttl of 3_600_000, any send time above
                // Long.MAX_VALUE minus 3_600_000 is rejected instead of overflowing.
                check(sent <= Long.MAX_VALUE - record.selection.ttlMillis) {
                    fail("RETENTION_CLOCK_INVALID")
                }
                val expires = sent + record.selection.ttlMillis
                // Only ONE_VIEW_MEDIA gets a fresh 32-byte secret; takeIf tests the mode on this
                // instance and yields null otherwise, so TTL messages carry no one-view reference.
                val secret =
                    takeIf { record.selection.mode == MessageRetentionMode.ONE_VIEW_MEDIA }?.let {
                        SecureAttachment.randomBytes(32)
                    }
                val ref = secret?.let { EphemeralOneViewReference(id, it) }
                val policy = EphemeralMessagePolicy(sent, expires, ref)
                // The callback gets a copy, which the finally block zeroes whether prepare returns
                // or throws.
                val body = record.body.copyOf()
                try {
                    check(body.isNotEmpty())
                    prepare(policy, record.kind, body)
                    // Re-reads what prepare committed and demands exactly one V2 envelope per
                    // requested device. Each must carry this message id, the captured sender
                    // account and device, the expected recipient account and the stamped send
                    // time.
                    val committed = outbox.ciphertextsForMessage(id)
                    require(
                        committed.size == fullDeviceIds.size &&
                            committed.map { it.envelope.recipient.deviceId }.sorted() ==
                            fullDeviceIds &&
                            committed.all {
                                val envelope = it.envelope
                                envelope.protocolVersion == "RAVEN_SIGNAL_PQXDH_V2" &&
                                    envelope.messageId == id &&
                                    envelope.sender.accountId.value == capturedSession.accountId &&
                                    envelope.sender.deviceId == capturedSession.deviceId &&
                                    envelope.recipient.accountId.value == recipient &&
                                    envelope.createdAtEpochMillis == sent
                            }
                    ) {
                        "Complete admitted V2 fanout did not commit"
                    }
                    // Delivery must be held exactly when a one-view reference was made and must
                    // not be held for TTL messages.
                    require(outbox.queue().deliveryHeld(id) == (ref != null))
                    // prepared=0 in WHERE keeps the stamp from landing twice. One-view rows keep
                    // an empty private body and only the secret, a shape record() accepts only for
                    // outgoing prepared ONE_VIEW_MEDIA rows.
                    database.execute(
                        "UPDATE raven_message_retention " +
                            "SET prepared=1,state='LIVE',sent_at=?,expires_at=?,epoch=?,grant_secret=?,private_body=? " +
                            "WHERE message_id=? AND prepared=0",
                        arrayOf(
                            sent,
                            expires,
                            reading.anchor.epoch,
                            secret,
                            if (ref != null) byteArrayOf() else body,
                            id,
                        ),
                    )
                    // Because expires minus effective equals the ttl, the elapsed expiry is anchor
                    // elapsed plus ttl, for example 10_000 + 3_600_000 = 3_610_000.
                    return@transaction MessageRetentionMetadata(
                        record.selection.mode,
                        expires,
                        MessageRetentionState.LIVE,
                        record.mime,
                        record.size,
                        Math.addExact(reading.anchor.elapsed, record.selection.ttlMillis),
                    )
                } finally {
                    // Wipes the callback copy, the reference and the fresh secret on success and
                    // failure alike.
                    body.fill(0)
                    ref?.close()
                    secret?.fill(0)
                }
            }
        }

    /**
     * Hands out what registering the one-view grant needs, but only for an outgoing, prepared,
     * still-live ONE_VIEW_MEDIA row that is not yet registered; any other row or an unknown id
     * gives null.
     */
    override suspend fun grantForRegistration(messageId: String) =
        io {
            transaction {
                record(messageId)?.use { record ->
                    if (
                        record.outgoing &&
                        record.prepared &&
                        !record.registered &&
                        record.selection.mode == MessageRetentionMode.ONE_VIEW_MEDIA &&
                        live(record, clock())
                    ) {
                        /**
                         * By record()'s rules a prepared, non-terminal one-view row holds a
                         * 32-byte secret and an expiry, so the checkNotNull calls hold for rows
                         * that reach here.
                         */
                        EphemeralGrantRegistration(
                            record.id,
                            EphemeralOneViewReference(record.id, checkNotNull(record.secret)),
                            record.recipientAccount,
                            checkNotNull(record.expiresAt),
                            registrationBinding(record),
                        )
                    } else {
                        null
                    }
                }
            }
        }

    /**
     * Records the backend's registration receipt only after re-checking the row, the binding, the
     * receipt fields and the secret against what grantForRegistration handed out.
     */
    override fun markGrantRegistered(
        expected: EphemeralGrantRegistration,
        receipt: OneViewRegistration,
    ) {
        transaction {
            (record(expected.messageId) ?: fail("UNKNOWN_EPHEMERAL_MESSAGE")).use { record ->
                require(
                    record.outgoing &&
                        record.prepared &&
                        record.selection.mode == MessageRetentionMode.ONE_VIEW_MEDIA &&
                        live(record, clock())
                )
                // The binding is recomputed from the current row fields, so a changed expiry or
                // epoch since the grant was issued makes the constant-time comparison fail.
                val binding = registrationBinding(record)
                try {
                    require(MessageDigest.isEqual(binding, expected.binding))
                } finally {
                    binding.fill(0)
                }
                // The receipt must name this session as source, this row as the view, its
                // recipient and its exact expiry.
                require(
                    receipt.isBoundTo(capturedSession) &&
                        receipt.viewId == record.id &&
                        receipt.source.accountId.value == capturedSession.accountId &&
                        receipt.source.deviceId == capturedSession.deviceId &&
                        receipt.recipientAccountId == record.recipientAccount &&
                        receipt.expiresAtEpochMillis == record.expiresAt
                )
                // The reference's bytes are compared with the stored secret in constant time
                // through MessageDigest.isEqual.
                expected.reference.useCopy { actual ->
                    require(MessageDigest.isEqual(actual, record.secret))
                }
                // grant_registered is not checked first, so a repeated receipt for the same grant
                // just leaves the flag at 1.
                database.execute(
                    "UPDATE raven_message_retention SET grant_registered=1 WHERE message_id=?",
                    arrayOf(record.id),
                )
            }
        }
    }

    /**
     * Creates or reuses the outgoing PENDING row for a send intent and returns the id the caller
     * must use, which can differ from requestedId.
     */
    internal fun enqueue(
        requestedId: String,
        conversation: StoredConversation,
        body: ByteArray,
        kind: EphemeralBodyKind,
        selection: MessageRetentionSelection,
        attachment: SecureAttachment?,
        ordinaryFileReferenced: (String) -> Boolean,
        insert: (String, Long) -> Unit,
    ): String =
        transaction {
            val id = requestedId
            // The id must be a protocol logical id and the body must hold between 1 and
            // MAX_BODY_BYTES bytes.
            require(
                RavenEphemeralProtocol.isLogicalId(id) &&
                    body.size in
                    1..RavenEphemeralProtocol.MAX_BODY_BYTES
            )
            // One-view mode is only valid for attachment bodies.
            require(!(selection.mode == MessageRetentionMode.ONE_VIEW_MEDIA && kind != EphemeralBodyKind.ATTACHMENT))
            val bodyDigest = sha(body)
            try {
                // file_id is UNIQUE, so at most one retention row can already claim this
                // attachment, and its message id takes precedence over requestedId.
                val associated =
                    attachment?.let {
                        database.queryOne(
                            "SELECT message_id FROM raven_message_retention WHERE file_id=?",
                            arrayOf(it.fileId),
                        ) { cursor -> cursor.getString(0) }
                    }
                val existing = record(associated ?: id)
                // For a new intent the file must not already back an ordinary message. The id is
                // then reserved in the outbox, and the row is stored PENDING and unprepared with
                // no times, as record() requires of unprepared rows.
                if (existing == null) {
                    attachment?.let {
                        require(!ordinaryFileReferenced(it.fileId)) {
                            "Prepared file already belongs to another message"
                        }
                    }
                    // The clock is read, and persisted, only to give the insert callback a
                    // creation time; the row's own times stay NULL until prepareCompleteFanout.
                    val now = clock().anchor.effective
                    outbox.reserveEphemeralMessageId(id)
                    database.execute(
                        """
                INSERT INTO raven_message_retention(message_id,conversation_id,outgoing,source_account,source_device,
                recipient_account,kind,mode,ttl,state,prepared,sent_at,expires_at,epoch,private_body,body_digest,
                file_id,media_mime,media_size,grant_secret,grant_registered,claim_nonce)
                VALUES(?,?,1,?,?,?,?,?,?,'PENDING',0,NULL,NULL,NULL,?,?,?,?,?,NULL,0,NULL)
                """
                            .trimIndent(),
                        arrayOf(
                            id,
                            conversation.id,
                            capturedSession.accountId,
                            capturedSession.deviceId,
                            conversation.peerAccountId,
                            kind.name,
                            selection.mode.name,
                            selection.ttlMillis,
                            body,
                            bodyDigest,
                            attachment?.fileId,
                            attachment?.mimeType,
                            attachment?.size,
                        ),
                    )
                    // The caller's insert callback runs in the same transaction, after the
                    // retention row exists.
                    insert(id, now)
                    return@transaction id
                }
                // A retry of a known intent must match every field, with the body compared through
                // its digest in constant time. Resending the same file under a new requestedId
                // returns the id first stored for that file.
                existing.use { record ->
                    require(
                        record.outgoing &&
                            record.conversationId == conversation.id &&
                            record.recipientAccount == conversation.peerAccountId &&
                            record.kind == kind &&
                            record.selection == selection &&
                            record.fileId == attachment?.fileId &&
                            MessageDigest.isEqual(record.bodyDigest, bodyDigest)
                    ) {
                        "Prepared media or logical ID is already bound to another intent"
                    }
                    return@transaction record.id
                }
            } finally {
                // The digest is zeroed whether the insert, the match or a require ends the block.
                bodyDigest.fill(0)
            }
        }

    /**
     * Returns the outgoing message id already bound to this attachment in this conversation, or
     * null when no row claims its file.
     */
    internal fun attachmentAssociation(conversationId: String, attachment: SecureAttachment): String? =
        transaction {
            // The attachment is hashed in its codec form, the same form mediaSnapshot decodes from
            // stored bodies, so the digest can be matched against body_digest.
            val bytes = EphemeralAttachmentCodec.encode(attachment)
            val digest = try {
                sha(bytes)
            } finally {
                bytes.fill(0)
            }
            try {
                val messageId = database.queryOne(
                    "SELECT message_id FROM raven_message_retention WHERE file_id=?",
                    arrayOf(attachment.fileId),
                ) { cursor -> cursor.getString(0) } ?: return@transaction null
                // A row that claims the file but belongs to another conversation, kind or body
                // fails require instead of returning null.
                record(messageId)?.use { record ->
                    require(
                        record.outgoing &&
                            record.conversationId == conversationId &&
                            record.kind == EphemeralBodyKind.ATTACHMENT &&
                            MessageDigest.isEqual(record.bodyDigest, digest)
                    )
                    record.id
                }
            } finally {
                digest.fill(0)
            }
        }

    /**
     * Never persists a state change: a non-terminal row whose time is no longer valid is only
     * reported as EXPIRED, and an unknown id is reported as an expired TTL message.
     */
    internal fun metadata(messageId: String): MessageRetentionMetadata =
        transaction {
            val id = messageId
            record(id)?.use { record ->
                val reading = clock()
                // Terminal rows report their stored state and live rows full metadata; a LIVE row
                // from an older epoch, for example, falls to the else branch.
                if (record.state in TERMINAL || live(record, reading)) {
                    record.metadata(reading)
                } else {
                    record.metadata(reading).copy(state = MessageRetentionState.EXPIRED, expiresAtElapsedRealtimeMillis = null)
                }
            } ?: MessageRetentionMetadata(MessageRetentionMode.TTL, null, MessageRetentionState.EXPIRED)
        }

    /**
     * Applies the same metadata rules as metadata() and adds the text to show, which is non-empty
     * only while the row is live and of kind TEXT.
     */
    internal fun presentation(messageId: String): Pair<MessageRetentionMetadata, String> =
        transaction {
            val id = messageId
            record(id)?.use { record ->
                val reading = clock()
                val available = live(record, reading)
                val metadata =
                    if (available || record.state in TERMINAL) {
                        record.metadata(reading)
                    } else {
                        record.metadata(reading).copy(state = MessageRetentionState.EXPIRED, expiresAtElapsedRealtimeMillis = null)
                    }
                metadata to
                    if (available && record.kind == EphemeralBodyKind.TEXT) {
                        // Strict decoding throws on invalid UTF-8 rather than showing replacement
                        // characters.
                        record.body.decodeToString(throwOnInvalidSequence = true)
                    } else {
                        ""
                    }
            } ?: (
                MessageRetentionMetadata(MessageRetentionMode.TTL, null, MessageRetentionState.EXPIRED) to ""
            )
        }

    /**
     * Stores an incoming ephemeral frame; it runs the same session check and schema setup as
     * transaction() but opens no transaction of its own.
     */
    internal fun receive(
        envelope: EncryptedDeviceEnvelope,
        frame: EphemeralMessageFrame,
        conversation: () -> StoredConversation,
        insert: (StoredMessage) -> Unit,
    ) {
        assertCurrent()
        schema()
        // The envelope must be addressed to this exact account and device.
        require(
            envelope.recipient.accountId.value == capturedSession.accountId &&
                envelope.recipient.deviceId == capturedSession.deviceId
        )
        val id = frame.messageId
        // A second frame with an id already stored is rejected; the record is closed first, so its
        // arrays are zeroed before require throws.
        val existing = record(id)
        existing?.close()
        require(existing == null)
        val reading = clock()
        val policy = frame.policy
        // Positive when the sender stamped a send time ahead of the local effective clock.
        val future = policy.sentAtEpochMillis - reading.anchor.effective
        // A frame is usable when the clock can prepare, the expiry is still ahead and the send
        // time is at most five minutes ahead. With effective 1_000_000, a sentAt of 1_200_000
        // gives 200_000 and passes, while 1_400_000 gives 400_000 and fails.
        val usable = reading.canPrepare &&
            policy.expiresAtEpochMillis > reading.anchor.effective &&
            future <= FUTURE_SKEW
        frame.useBody { body ->
            val media = body.takeIf { frame.bodyKind == EphemeralBodyKind.ATTACHMENT }?.let {
                EphemeralAttachmentCodec.decode(it)
            }
            try {
                // A TEXT body must be valid UTF-8 and not blank.
                require(frame.bodyKind != EphemeralBodyKind.TEXT || body.decodeToString(throwOnInvalidSequence = true).isNotBlank())
                // The conversation is resolved only for usable frames, so an unusable frame never
                // triggers conversation lookup and is stored with an empty conversation id.
                val resolved = if (usable) conversation() else null
                // The one-view secret is copied out so the finally block can wipe it after the
                // insert.
                val view = policy.oneViewRef?.useCopy { it.copyOf() }
                val digest = sha(body)
                try {
                    // Incoming rows are stored prepared and with grant_registered=1. The mode
                    // follows whether a one-view reference came, and ttl is expiry minus send
                    // time. When the frame is not usable, the state is EXPIRED with an empty body
                    // and no secret, as record() requires of terminal rows.
                    database.execute(
                        """
                INSERT INTO raven_message_retention(message_id,conversation_id,outgoing,source_account,source_device,
                recipient_account,kind,mode,ttl,state,prepared,sent_at,expires_at,epoch,private_body,body_digest,
                file_id,media_mime,media_size,grant_secret,grant_registered,claim_nonce)
                VALUES(?,?,0,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,1,NULL)
                """
                            .trimIndent(),
                        arrayOf(
                            id,
                            resolved?.id ?: "",
                            envelope.sender.accountId.value,
                            envelope.sender.deviceId,
                            capturedSession.accountId,
                            frame.bodyKind.name,
                            if (view == null) MessageRetentionMode.TTL.name else MessageRetentionMode.ONE_VIEW_MEDIA.name,
                            policy.expiresAtEpochMillis - policy.sentAtEpochMillis,
                            if (usable) MessageRetentionState.LIVE.name else MessageRetentionState.EXPIRED.name,
                            1,
                            policy.sentAtEpochMillis,
                            policy.expiresAtEpochMillis,
                            reading.anchor.epoch,
                            if (usable) body else byteArrayOf(),
                            digest,
                            media?.fileId,
                            media?.mimeType,
                            media?.size,
                            if (usable) view else null,
                        ),
                    )
                    // Only a resolved conversation gets a chat message, which has an empty body,
                    // DELIVERED status and every time set to the sender's send time.
                    resolved?.let {
                        insert(
                            StoredMessage(
                                id = id,
                                conversationId = it.id,
                                senderAccountId = envelope.sender.accountId.value,
                                senderDeviceId = envelope.sender.deviceId,
                                direction = ChatMessageDirection.INCOMING,
                                type = ChatMessageType.EPHEMERAL,
                                body = byteArrayOf(),
                                status = ChatMessageStatus.DELIVERED,
                                createdAtEpochMillis = policy.sentAtEpochMillis,
                                updatedAtEpochMillis = policy.sentAtEpochMillis,
                                deliveredAtEpochMillis = policy.sentAtEpochMillis,
                                readAtEpochMillis = null,
                            ),
                        )
                    }
                } finally {
                    digest.fill(0)
                    view?.fill(0)
                }
            } finally {
                media?.destroyPrivateKey()
            }
        }
    }

    /**
     * Of the candidate files, keeps those whose row is live and still holds a body; outgoing
     * prepared one-view rows have empty bodies and so never keep their file here.
     */
    internal fun retainedFiles(candidates: Set<String>): Set<String> =
        transaction {
            if (candidates.isEmpty()) return@transaction emptySet()
            val now = clock()
            // One placeholder is built per candidate, so three files give IN (?,?,?).
            database
                .queryList(
                    "SELECT message_id FROM raven_message_retention WHERE file_id IN (${candidates.joinToString(",") { "?" }})",
                    candidates.toTypedArray(),
                ) { it.getString(0) }
                .mapNotNull {
                    record(it)?.use { record ->
                        if (live(record, now) && record.body.isNotEmpty()) record.fileId else null
                    }
                }
                .toSet()
        }

    /**
     * With consumedLease the row must already be CONSUMED yet still inside its time window;
     * otherwise it must be live. A missing row throws MessageRetentionException, and a failed
     * condition throws IllegalArgumentException with the same code text.
     */
    internal fun assertReadable(messageId: String, consumedLease: Boolean) =
        transaction {
            (record(messageId) ?: fail("EPHEMERAL_CONTENT_UNAVAILABLE")).use { record ->
                val now = clock()
                require(if (consumedLease) {
                    record.state == MessageRetentionState.CONSUMED && timeValid(record, now)
                } else {
                    live(record, now)
                }) {
                    "EPHEMERAL_CONTENT_UNAVAILABLE"
                }
            }
        }

    /**
     * Builds a snapshot of a live, prepared attachment row; outgoing one-view rows are excluded
     * because their body was cleared at preparation.
     */
    internal fun mediaSnapshot(messageId: String): RetainedEphemeralMedia? =
        transaction {
            record(messageId)?.use { record ->
                if (
                    (record.outgoing && record.selection.mode == MessageRetentionMode.ONE_VIEW_MEDIA) ||
                    record.kind != EphemeralBodyKind.ATTACHMENT || !record.prepared || !live(record, clock())
                ) {
                    return@transaction null
                }
                val descriptor = EphemeralAttachmentCodec.decode(record.body)
                // binding is the SHA-256 of the stored body, which consume later compares with
                // body_digest to tie the claim to this exact content.
                RetainedEphemeralMedia(
                    messageId = record.id,
                    attachment = descriptor,
                    sourceAccountId = record.sourceAccount,
                    sourceDeviceId = record.sourceDevice,
                    expiresAtEpochMillis = checkNotNull(record.expiresAt),
                    reference =
                        record.secret?.let { EphemeralOneViewReference(record.id, it) },
                    binding = sha(record.body),
                )
            }
        }

    /**
     * Returns the per-message claim nonce for an incoming live one-view row, creating 32 random
     * bytes on the first call; later calls return the stored nonce until retire clears it.
     */
    internal fun claimNonce(messageId: String): ByteArray =
        transaction {
            (record(messageId) ?: fail("EPHEMERAL_CONTENT_UNAVAILABLE")).use { record ->
                require(
                    !record.outgoing &&
                        record.selection.mode == MessageRetentionMode.ONE_VIEW_MEDIA &&
                        live(record, clock())
                )
                val existing = database.queryOne(
                    "SELECT length(claim_nonce),typeof(claim_nonce),claim_nonce FROM raven_message_retention WHERE message_id=?",
                    arrayOf(messageId),
                ) { cursor ->
                    if (cursor.isNull(2)) null else {
                        // A stored nonce must be a blob of exactly 32 bytes, and anything else
                        // aborts instead of being reused.
                        require(cursor.getString(1) == "blob" && cursor.getLong(0) == 32L)
                        cursor.getBlob(2).also { require(it.size == 32) }
                    }
                }
                existing ?: SecureAttachment.randomBytes(32).also {
                    // IS NULL in WHERE keeps an existing nonce from being overwritten.
                    database.execute(
                        "UPDATE raven_message_retention SET claim_nonce=? WHERE message_id=? AND claim_nonce IS NULL",
                        arrayOf(it, messageId),
                    )
                }
            }
        }

    /**
     * The content-policy API must target the captured endpoint's base URL and be bound to the
     * captured session.
     */
    internal fun requireBoundApi(api: ContentPolicyApi) {
        require(api.endpoint.baseUrl == capturedSession.endpoint.baseUrl && api.isBoundTo(capturedSession))
    }

    /**
     * Marks an incoming one-view message CONSUMED once the server's claim permission matches the
     * snapshot, names this session as the winner and carries the nonce from claimNonce.
     */
    internal fun consume(
        snapshot: RetainedEphemeralMedia,
        permission: OneViewClaimPermission,
        nonce: OneViewClaimNonce,
    ) {
        transaction {
            require(
                permission.isBoundTo(capturedSession) &&
                    permission.viewId == snapshot.messageId &&
                    permission.source.accountId.value == snapshot.sourceAccountId &&
                    permission.source.deviceId == snapshot.sourceDeviceId &&
                    permission.recipientAccountId == capturedSession.accountId &&
                    permission.winnerDeviceId == capturedSession.deviceId &&
                    permission.expiresAtEpochMillis == snapshot.expiresAtEpochMillis &&
                    permission.matchesNonce(nonce)
            )
            (record(snapshot.messageId) ?: fail("EPHEMERAL_CONTENT_UNAVAILABLE")).use { record ->
                val reading = clock()
                // The record must still be a live incoming one-view row whose body digest equals
                // the snapshot binding.
                require(
                    !record.outgoing &&
                        record.selection.mode == MessageRetentionMode.ONE_VIEW_MEDIA &&
                        live(record, reading) &&
                        MessageDigest.isEqual(record.bodyDigest, snapshot.binding)
                )
                // The claim time must lie within the message's life, with five minutes of skew
                // allowed. With sentAt 1_000_000 the lower bound is 700_000, and the claim may be
                // at most 300_000 ahead of the local effective time.
                require(
                    permission.claimedAtEpochMillis >= checkNotNull(record.sentAt).let {
                        maxOf(1L, it - FUTURE_SKEW)
                    } &&
                        permission.claimedAtEpochMillis < checkNotNull(record.expiresAt) &&
                        permission.claimedAtEpochMillis - reading.anchor.effective <= FUTURE_SKEW
                )
                // claimNonce must have run first: a NULL nonce has typeof 'null' and fails the
                // blob check, while a missing row gives EPHEMERAL_CLAIM_MISSING.
                val storedNonce =
                    database.queryOne(
                        "SELECT length(claim_nonce),claim_nonce,typeof(claim_nonce) FROM raven_message_retention WHERE message_id=?",
                        arrayOf(record.id),
                    ) {
                        require(
                            it.getLong(0) == 32L &&
                                it.getString(2) == "blob"
                        )
                        it.getBlob(1)
                    } ?: fail("EPHEMERAL_CLAIM_MISSING")
                try {
                    // The comparison runs in constant time, and the stored copy is zeroed
                    // afterwards whatever the result.
                    require(nonce.useCopy { nonceBytes -> MessageDigest.isEqual(storedNonce, nonceBytes) })
                } finally {
                    storedNonce.fill(0)
                }
                // Retiring clears body, secret and nonce, so the same permission cannot be applied
                // twice: the next call fails live().
                retire(record, MessageRetentionState.CONSUMED, reading.anchor.effective)
            }
        }
    }

    /**
     * Unprepared PENDING rows count as live whatever the clock says, while prepared rows also need
     * timeValid.
     */
    private fun live(record: Record, reading: RetentionClockReading) =
        record.state !in TERMINAL && (!record.prepared || timeValid(record, reading))

    /**
     * Expiry is judged only within the same clock epoch: a reading from another epoch, or one that
     * cannot prepare, makes every prepared row invalid.
     */
    private fun timeValid(record: Record, reading: RetentionClockReading) =
        reading.canPrepare &&
            record.epoch == reading.anchor.epoch &&
            record.expiresAt != null &&
            record.expiresAt > reading.anchor.effective

    /**
     * Lets callers skip the clock read, and its write, when no prepared LIVE row exists.
     */
    private fun hasPreparedLive(): Boolean =
        database.queryOne(
            "SELECT 1 FROM raven_message_retention WHERE prepared=1 AND state='LIVE' LIMIT 1",
        ) { true } ?: false

    /**
     * Picks prepared PENDING or LIVE rows whose epoch differs, whose expiry has passed, or, when
     * the clock cannot prepare (?='0' is true), every such row. Earliest expiry goes first and at
     * most limit rows are retired per call.
     */
    private fun invalidateBounded(reading: RetentionClockReading, limit: Int): RetiredBatch {
        // Parameters are bound as strings; the ?='0' term compares the bound flag itself, so every
        // prepared row matches when the clock cannot prepare.
        val ids =
            database.queryList(
                "SELECT message_id FROM raven_message_retention WHERE state IN ('PENDING','LIVE') AND prepared=1 " +
                    "AND (epoch!=? OR expires_at<=? OR ?='0') ORDER BY expires_at,message_id LIMIT ?",
                arrayOf(
                    reading.anchor.epoch.toString(),
                    reading.anchor.effective.toString(),
                    if (reading.canPrepare) "1" else "0",
                    limit.toString(),
                ),
            ) { cursor -> cursor.getString(0) }
        // The insertion-ordered set means a conversation with several retired rows is refreshed
        // only once.
        val conversations = LinkedHashSet<String>()
        ids.forEach { id ->
            record(id)?.use { record ->
                retire(record, MessageRetentionState.EXPIRED, reading.anchor.effective)
                if (record.conversationId.isNotEmpty()) conversations.add(record.conversationId)
            }
        }
        // count is the number of ids selected, which reconcile returns.
        return RetiredBatch(ids.size, conversations)
    }

    /**
     * Moves a row to EXPIRED or CONSUMED and wipes its secrets; a row that is already terminal is
     * left untouched, so repeated retires have no effect.
     */
    private fun retire(record: Record, state: MessageRetentionState, now: Long) {
        require(state in TERMINAL)
        if (record.state in TERMINAL) return
        database.execute(
            "UPDATE raven_message_retention SET state=?,private_body=X'',grant_secret=NULL,claim_nonce=NULL WHERE message_id=?",
            arrayOf(state.name, record.id),
        )
        if (!record.outgoing) {
            // The unread count drops by one, never below zero, and only while the chat message is
            // still unread. This must run before read_at is set below, or the EXISTS test would
            // never match.
            database.execute(
                """
                UPDATE raven_conversations SET unread_count=MAX(0,unread_count-1)
                WHERE conversation_id=? AND EXISTS(SELECT 1 FROM raven_messages
                WHERE message_id=? AND message_type='EPHEMERAL' AND direction='INCOMING' AND read_at IS NULL)
                """
                    .trimIndent(),
                arrayOf(record.conversationId, record.id),
            )
            // COALESCE keeps an earlier read time.
            database.execute(
                "UPDATE raven_messages SET read_at=COALESCE(read_at,?) WHERE message_id=? AND message_type='EPHEMERAL' AND direction='INCOMING'",
                arrayOf(now, record.id),
            )
        }
        // Blanks the chat message body for either direction.
        database.execute(
            "UPDATE raven_messages SET body=X'' WHERE message_id=? AND message_type='EPHEMERAL'",
            arrayOf(record.id),
        )
        // Unprepared outgoing rows have nothing queued in the outbox, while prepared ones have
        // their queued message invalidated.
        if (record.outgoing && record.prepared) {
            outbox.queue().invalidateMessage(record.id)
        }
    }

    /**
     * Hashes the text id|recipient|expiresAt|epoch with SHA-256, for example m|acct|1060000|3; a
     * null expiry or epoch is rendered as the text null, and the plaintext is zeroed after
     * hashing.
     */
    private fun registrationBinding(record: Record): ByteArray {
        val bytes =
            (
                record.id +
                    "|" +
                    record.recipientAccount +
                    "|" +
                    record.expiresAt +
                    "|" +
                    record.epoch
                ).encodeToByteArray()
        return try {
            sha(bytes)
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * Loads one row and returns null when none exists. The SQL validity flag in column 24 checks
     * column types, lengths and enum values, and the Kotlin checks below enforce the state rules
     * the other methods depend on.
     */
    private fun record(id: String) =
        database.queryOne(
            """
            SELECT message_id,conversation_id,outgoing,source_account,source_device,recipient_account,kind,mode,ttl,
            state,prepared,sent_at,expires_at,epoch,length(private_body),private_body,length(body_digest),body_digest,
            file_id,media_mime,media_size,length(grant_secret),grant_secret,grant_registered,
            (typeof(message_id)='text' AND length(message_id) BETWEEN 1 AND 128 AND typeof(conversation_id)='text' AND length(conversation_id)<=256
             AND typeof(outgoing)='integer' AND outgoing IN(0,1) AND typeof(source_account)='text' AND length(source_account) BETWEEN 1 AND 128
             AND typeof(source_device)='integer' AND source_device BETWEEN 1 AND 2147483647 AND typeof(recipient_account)='text' AND length(recipient_account) BETWEEN 1 AND 128
             AND typeof(kind)='text' AND kind IN('TEXT','ATTACHMENT') AND typeof(mode)='text' AND mode IN('TTL','ONE_VIEW_MEDIA')
             AND typeof(ttl)='integer' AND ttl IN(3600000,86400000,604800000) AND typeof(state)='text' AND state IN('PENDING','LIVE','EXPIRED','CONSUMED')
             AND typeof(prepared)='integer' AND prepared IN(0,1) AND (sent_at IS NULL OR typeof(sent_at)='integer')
             AND (expires_at IS NULL OR typeof(expires_at)='integer') AND (epoch IS NULL OR typeof(epoch)='integer')
             AND typeof(private_body)='blob' AND typeof(body_digest)='blob' AND (file_id IS NULL OR (typeof(file_id)='text' AND length(file_id)=32))
             AND (media_mime IS NULL OR (typeof(media_mime)='text' AND length(media_mime) BETWEEN 1 AND 64))
             AND (media_size IS NULL OR (typeof(media_size)='integer' AND media_size BETWEEN 1 AND 67108864))
             AND (grant_secret IS NULL OR typeof(grant_secret)='blob') AND typeof(grant_registered)='integer' AND grant_registered IN(0,1))
            FROM raven_message_retention WHERE message_id=?
            """
                .trimIndent(),
            arrayOf(id),
        ) { cursor ->
            require(
                cursor.getInt(24) == 1 &&
                    cursor.getLong(14) in 0..65536L &&
                    cursor.getLong(16) == 32L &&
                    (cursor.isNull(21) || cursor.getLong(21) == 32L)
            )
            // The length checks above cap bodies at 65536 bytes and require 32-byte digests and
            // secrets. The record is built before the semantic checks, so any failure below can
            // close it and zero the arrays already read.
            val record = Record(
                    id = cursor.getString(0),
                    conversationId = cursor.getString(1),
                    outgoing = cursor.getInt(2) == 1,
                    sourceAccount = cursor.getString(3),
                    sourceDevice = cursor.getInt(4),
                    recipientAccount = cursor.getString(5),
                    kind = EphemeralBodyKind.valueOf(cursor.getString(6)),
                    selection = MessageRetentionSelection(MessageRetentionMode.valueOf(cursor.getString(7)), cursor.getLong(8)),
                    state = MessageRetentionState.valueOf(cursor.getString(9)),
                    prepared = cursor.getInt(10) == 1,
                    sentAt = if (cursor.isNull(11)) null else cursor.getLong(11),
                    expiresAt = if (cursor.isNull(12)) null else cursor.getLong(12),
                    epoch = if (cursor.isNull(13)) null else cursor.getLong(13),
                    body = cursor.getBlob(15),
                    bodyDigest = cursor.getBlob(17),
                    fileId = if (cursor.isNull(18)) null else cursor.getString(18),
                    mime = if (cursor.isNull(19)) null else cursor.getString(19),
                    size = if (cursor.isNull(20)) null else cursor.getLong(20),
                    secret = if (cursor.isNull(22)) null else cursor.getBlob(22),
                    registered = cursor.getInt(23) == 1,
                )
            try {
                require(RavenEphemeralProtocol.isLogicalId(record.id))
                // Outgoing rows must originate from this session's account and device, and
                // incoming rows must be addressed to its account.
                if (record.outgoing) {
                    require(
                        record.sourceAccount == capturedSession.accountId &&
                            record.sourceDevice == capturedSession.deviceId
                    )
                } else {
                    require(record.recipientAccount == capturedSession.accountId)
                }
                // Prepared rows are LIVE, EXPIRED or CONSUMED, with a positive send time and epoch
                // and expires_at exactly sent_at plus ttl. Unprepared rows are PENDING or EXPIRED
                // and carry no times.
                if (record.prepared) {
                    require(
                        record.state != MessageRetentionState.PENDING &&
                            record.sentAt?.let { it > 0L } == true &&
                            record.expiresAt == requireNotNull(record.sentAt) + record.selection.ttlMillis &&
                            record.epoch?.let { it > 0L } == true
                    )
                } else {
                    require(
                        record.state in
                            setOf(MessageRetentionState.PENDING, MessageRetentionState.EXPIRED) &&
                            record.sentAt == null &&
                            record.expiresAt == null &&
                            record.epoch == null
                    )
                }
                // TEXT rows are always TTL mode with no file columns. Attachment rows need a
                // 32-digit lowercase hex file id, a known MIME type and a size.
                if (record.kind == EphemeralBodyKind.TEXT) {
                    require(
                        record.selection.mode == MessageRetentionMode.TTL &&
                            record.fileId == null &&
                            record.mime == null &&
                            record.size == null
                    )
                } else {
                    require(
                        record.fileId?.matches(Regex("[0-9a-f]{32}")) == true &&
                            record.mime in SecureAttachment.MIME_TYPES &&
                            record.size != null
                    )
                }
                // Terminal rows hold no body and no secret. Non-terminal rows need a body, except
                // prepared outgoing one-view rows, whose body was cleared at preparation.
                if (record.state in TERMINAL) {
                    require(record.body.isEmpty() && record.secret == null)
                } else {
                    require(
                        record.body.isNotEmpty() ||
                            (
                                record.outgoing &&
                                    record.prepared &&
                                    record.selection.mode == MessageRetentionMode.ONE_VIEW_MEDIA
                            )
                    )
                    // A 32-byte secret exists exactly for prepared one-view rows that are not
                    // terminal.
                    if (record.prepared && record.selection.mode == MessageRetentionMode.ONE_VIEW_MEDIA) {
                        require(record.secret?.size == 32)
                    } else {
                        require(record.secret == null)
                    }
                }
                record
            } catch (failure: Throwable) {
                // Zeroes the arrays already read before rethrowing.
                record.close()
                throw failure
            }
        }

    /**
     * Reads the persisted anchor, advances it with the current time observation and writes it
     * back, so every call moves the stored clock.
     */
    private fun clock(): RetentionClockReading {
        val previous =
            database.queryOne(
                "SELECT boot,elapsed,effective,epoch," +
                    "((boot IS NULL OR (typeof(boot)='text' AND length(boot) BETWEEN 1 AND 128)) " +
                    "AND typeof(elapsed)='integer' AND typeof(effective)='integer' AND typeof(epoch)='integer') " +
                    "FROM raven_retention_clock WHERE singleton_id=1",
            ) { cursor ->
                require(cursor.getInt(4) == 1)
                // A missing row yields null as the previous anchor, and a row whose types fail the
                // check aborts the read.
                RetentionClockAnchor(
                    boot = if (cursor.isNull(0)) null else cursor.getString(0),
                    elapsed = cursor.getLong(1),
                    effective = cursor.getLong(2),
                    epoch = cursor.getLong(3),
                )
            }
        // Without a time observation no retention decision can be made, so
        // RETENTION_CLOCK_UNAVAILABLE is thrown.
        val next = MessageRetentionClock.advance(previous, timeSource.observe() ?: fail("RETENTION_CLOCK_UNAVAILABLE"))
        // singleton_id is fixed to 1, so the table holds one anchor, which this replaces.
        database.execute(
            "INSERT OR REPLACE INTO raven_retention_clock(singleton_id,boot,elapsed,effective,epoch) VALUES(1,?,?,?,?)",
            arrayOf(next.anchor.boot, next.anchor.elapsed, next.anchor.effective, next.anchor.epoch),
        )
        return next
    }

    /**
     * Creates both tables and their indexes when absent; file_id UNIQUE backs the single-row
     * lookups by file elsewhere in this class.
     */
    private fun schema() {
        database.execute(
            """
            CREATE TABLE IF NOT EXISTS raven_message_retention(
            message_id TEXT PRIMARY KEY NOT NULL,conversation_id TEXT NOT NULL,outgoing INTEGER NOT NULL,
            source_account TEXT NOT NULL,source_device INTEGER NOT NULL,recipient_account TEXT NOT NULL,
            kind TEXT NOT NULL,mode TEXT NOT NULL,ttl INTEGER NOT NULL,state TEXT NOT NULL,prepared INTEGER NOT NULL,
            sent_at INTEGER,expires_at INTEGER,epoch INTEGER,private_body BLOB NOT NULL,body_digest BLOB NOT NULL,
            file_id TEXT UNIQUE,media_mime TEXT,media_size INTEGER,grant_secret BLOB,grant_registered INTEGER NOT NULL,
            claim_nonce BLOB)
            """
                .trimIndent()
        )
        // Matches the expiry scan, which filters on prepared and state and orders by expires_at
        // and message_id.
        database.execute("CREATE INDEX IF NOT EXISTS raven_retention_expiry ON raven_message_retention(prepared,state,expires_at,message_id)")
        // Serves filters on outgoing and state, such as the pending-outgoing query.
        database.execute("CREATE INDEX IF NOT EXISTS raven_retention_outgoing ON raven_message_retention(outgoing,state,message_id)")
        database.execute("CREATE TABLE IF NOT EXISTS raven_retention_clock(singleton_id INTEGER PRIMARY KEY CHECK(singleton_id=1),boot TEXT,elapsed INTEGER NOT NULL,effective INTEGER NOT NULL,epoch INTEGER NOT NULL)")
    }

    /**
     * The stored backend profile must name the captured endpoint, account and device with format
     * version 1, and the stored session must be the same session; a missing profile or session
     * also fails. The lazy message calls fail, so the error is MessageRetentionException with
     * EPHEMERAL_SESSION_CHANGED.
     */
    private fun assertCurrent() {
        require(
            database.queryOne(
                "SELECT endpoint_url,account_id,device_id,format_version FROM raven_backend_profile WHERE singleton_id=1",
            ) { cursor ->
                cursor.getString(0) == capturedSession.endpoint.baseUrl &&
                    cursor.getString(1) == capturedSession.accountId &&
                    cursor.getLong(2) == capturedSession.deviceId.toLong() &&
                    cursor.getInt(3) == 1
            } == true &&
                SqlCipherBackendSessionStore(database)
                    .load()
                    ?.sameSessionAs(capturedSession) == true
        ) { fail("EPHEMERAL_SESSION_CHANGED") }
    }

    /**
     * Callers of this helper get the session check and schema setup inside the database
     * transaction, before their block runs.
     */
    private fun <T> transaction(block: () -> T): T =
        database.transaction {
            assertCurrent()
            schema()
            block()
        }

    /**
     * Moves the suspending body onto Dispatchers.IO.
     */
    private suspend fun <T> io(block: suspend () -> T): T =
        withContext(Dispatchers.IO) { block() }

    /**
     * Takes a fresh MessageDigest on each call, since instances hold state and are not shared
     * between threads.
     */
    private fun sha(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes)

    /**
     * Declared Nothing, so it can end an elvis chain or a lazy message lambda.
     */
    private fun fail(code: String): Nothing = throw MessageRetentionException(code)

    /**
     * Holds the count of rows selected for retirement and the distinct conversations to refresh.
     */
    private data class RetiredBatch(val count: Int, val conversations: Set<String>)

    private companion object {
        // Five minutes in milliseconds, 300_000, the furthest a sender's send time or a claim time
        // may run ahead of the local effective clock.
        const val FUTURE_SKEW = 5 * 60_000L
        // The states retire accepts and treats as final.
        val TERMINAL = setOf(MessageRetentionState.EXPIRED, MessageRetentionState.CONSUMED)
    }

    /**
     * Checks that limit is in 1..500, retires a bounded batch, then refreshes the affected
     * conversations after the transaction.
     */
    private suspend fun reconcileInIo(
        limit: Int,
    ): Int {
            require(limit in 1..500)
            val retired = try {
                transaction {
                    // Without a prepared LIVE row the clock is not read and nothing is retired.
                    if (hasPreparedLive()) invalidateBounded(clock(), limit) else
                        SqlCipherEphemeralMessageAccess.RetiredBatch(0, emptySet())
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                repository.invalidateCachedEphemeralPresentation()
                throw failure
            }
            // The refresh runs only when at least one retired row had a conversation.
            if (retired.conversations.isNotEmpty()) {
                repository.refreshRetentionPresentation(retired.conversations)
            }
            return retired.count
        }

    /**
     * Lists outgoing rows still to be sent: unprepared PENDING rows, plus prepared LIVE rows in
     * the current epoch that have not expired. Messages whose chat status is SERVER_ACCEPTED,
     * DELIVERED, READ or FAILED_PERMANENT are skipped, and the oldest update comes first.
     */
    private fun pendingOutgoingMessageIdsInIo(limit: Int): List<String> {
            require(limit in 1..500)
            return transaction {
                // Without prepared LIVE rows the clock is skipped. Epoch -1, effective
                // Long.MAX_VALUE and flag 0 then make the LIVE branch unmatchable, so only
                // unprepared PENDING rows are listed.
                val reading = if (hasPreparedLive()) clock() else null
                val epoch = reading?.anchor?.epoch ?: -1L
                val effective = reading?.anchor?.effective ?: Long.MAX_VALUE
                database.queryList(
                    """SELECT r.message_id FROM raven_message_retention r JOIN raven_messages m ON m.message_id=r.message_id
                    WHERE r.outgoing=1 AND ((r.state='PENDING' AND r.prepared=0) OR
                      (r.state='LIVE' AND r.prepared=1 AND r.epoch=? AND r.expires_at>? AND ?='1'))
                      AND m.status NOT IN ('SERVER_ACCEPTED','DELIVERED','READ','FAILED_PERMANENT')
                    ORDER BY m.updated_at,r.message_id COLLATE BINARY LIMIT ?""",
                    arrayOf(epoch.toString(), effective.toString(), if (reading?.canPrepare == true) "1" else "0", limit.toString()),
                ) { it.getString(0) }
            }
        }
}
