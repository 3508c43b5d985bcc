/*
 * Stores a device's chat social state in a ProtocolStateBackend: queued outgoing social
 * operations, reply references, per-message reactions and sequence counters, replay records for
 * received controls, peer capabilities and probe ids. Most rows share one namespace derived from a
 * hash of the local account and device, with key prefixes such as "send.", "reply.", "seen." and
 * "cap." separating record types. Reactions and each peer's annotation index use their own hashed
 * namespaces. Rows are DataOutputStream binary, and reads throw on trailing bytes or mismatched
 * fields. Saving a reply or reaction also records the message id in the peer's index, which
 * annotatedMessageIds returns.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.ProtocolStateBackend
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

/**
 * Confidential protected-state store for social operations and accepted annotations.
 *
 * Torn or misparsed durable rows are never repaired.
 */
internal class ChatSocialStore(
    val backend: ProtocolStateBackend,
    val local: MessagingDeviceAddress,
) {
    /**
     * The NUL separator keeps account and device distinct, so "ab"+"c" and "a"+"bc" give different
     * scopes and different namespaces.
     */
    private val scope =
        "${local.accountId.value}\u0000${local.deviceId}"
    private val namespace = "chat.social.v1.${scope.hash()}"
    private fun reactionNamespace(peer: String, messageId: String) =
        "chat.react.v1.${(scope + "\u0000" + peer + "\u0000" + messageId).hash()}"
    private fun indexNamespace(peer: String) =
        "chat.social.idx.${(scope + "\u0000" + peer).hash()}"

    /**
     * Each index row holds the message id itself under the hash of that id, so a row whose key is
     * not the hash of its value throws IllegalStateException. Repeated ids collapse in the
     * returned set.
     */
    fun annotatedMessageIds(peer: String): Set<String> =
        backend.entries(indexNamespace(peer)).mapTo(HashSet()) { row ->
            try {
                row.value.decodeToString(throwOnInvalidSequence = true).also {
                    requireSocialId(it)
                    check(row.key == it.hash())
                }
            } finally {
                // The row bytes are zeroed even when decoding or a check throws.
                row.value.fill(0)
            }
        }

    private fun markAnnotated(peer: String, messageId: String) {
        val value = messageId.encodeToByteArray()
        try {
            // Keying by the id's hash means marking the same message again overwrites one row
            // instead of adding another.
            backend.put(indexNamespace(peer), messageId.hash(), value)
        } finally {
            value.fill(0)
        }
    }

    /**
     * Each returned row's bytes are zeroed after decoding, whether or not decoding succeeds.
     */
    fun pending(): List<PendingSocialOperation> = rows("send.").map { (_, raw) ->
        try { decodePending(raw) } finally { raw.fill(0) }
    }
    fun queue(item: PendingSocialOperation) {
        // Allows at most 512 queued operations, but re-queueing an id that is already present
        // passes at the limit because put replaces that row.
        check(pending().size < 512 || pending().any { it.id == item.id }) {
            "SOCIAL_PENDING_LIMIT"
        }
        put("send.${item.id}", encodePending(item))
    }
    fun removePending(id: UUID) { backend.delete(namespace, "send.$id") }
    /**
     * The row is read only to test for its presence, and its bytes are zeroed at once.
     */
    fun queued(id: UUID): Boolean = backend.get(namespace, "send.$id")?.also { it.fill(0) } != null

    /**
     * The key hashes peer and id joined by NUL. The stored peer and id are checked against the
     * arguments, and any extra bytes after the five strings fail the check.
     */
    fun reply(peer: String, id: String): StoredReplyReference? =
        read("reply.${(peer + "\u0000" + id).hash()}") { raw ->
        DataInputStream(raw.inputStream()).use { input ->
            val storedPeer = input.readUTF()
            val storedId = input.readUTF()
            val author = input.readUTF()
            // Fields are read in the order saveReply writes them: message id, then author account
            // id.
            val reference = ChatReplyReference(input.readUTF(), input.readUTF())
            check(
                input.available() == 0 &&
                    storedPeer == peer &&
                    storedId == id,
            )
            StoredReplyReference(storedPeer, storedId, author, reference)
        }
    }

    fun saveReply(peer: String, id: String, author: String, reference: ChatReplyReference) {
        val old = reply(peer, id)
        // Saving the same author and reference again just rewrites identical bytes. A different
        // one throws SOCIAL_REPLY_REFERENCE_CONFLICT before anything is written.
        check(old == null || (old.author == author && old.reference == reference)) {
            "SOCIAL_REPLY_REFERENCE_CONFLICT"
        }
        put(
            "reply.${(peer + "\u0000" + id).hash()}",
            bytes {
                it.writeUTF(peer); it.writeUTF(id); it.writeUTF(author)
                it.writeUTF(reference.messageId); it.writeUTF(reference.authorAccountId)
            },
        )
        // The index is marked only after the reply row is written, so a failed put leaves the
        // index unchanged.
        markAnnotated(peer, id)
    }

    /**
     * With no row the counter starts at 0, so the first call returns 1, the next 2, and so on.
     * Math.addExact throws ArithmeticException at Long.MAX_VALUE instead of wrapping to a negative
     * value.
     */
    fun nextSequence(peer: String, id: String): Long {
        val key = "seq.${(peer + "\u0000" + id).hash()}"
        val old = read(key) { DataInputStream(it.inputStream()).use { input -> input.readLong() } } ?: 0L
        val next = Math.addExact(old, 1L)
        put(key, bytes { it.writeLong(next) })
        return next
    }

    /**
     * The reaction namespace holds one row per actor, laid out as address, sequence, issuedAt, a
     * presence flag and an optional emoji. A sequence or issuedAt of zero or less, a disallowed
     * emoji, or trailing bytes each throw.
     */
    fun reactions(peer: String, id: String): List<StoredReaction> =
        backend.entries(reactionNamespace(peer, id)).map { row ->
            try {
                DataInputStream(row.value.inputStream()).use { input ->
                    val actor = ChatSocialControlCodec.readAddress(input)
                    val sequence = input.readLong()
                    val issuedAt = input.readLong()
                    val emoji = if (input.readBoolean()) input.readUTF() else null
                    check(sequence > 0L && issuedAt > 0L)
                    check(emoji == null || ChatReactionEmoji.isAllowed(emoji))
                    check(input.available() == 0)
                    StoredReaction(
                        actor = actor,
                        sequence = sequence,
                        issuedAt = issuedAt,
                        emoji = emoji,
                    )
                }
            } finally {
                row.value.fill(0)
            }
        }

    fun saveReaction(peer: String, id: String, value: StoredReaction): Boolean {
        val old = reactions(peer, id)
        val prior = old.find { it.actor == value.actor }
        // Only a strictly higher sequence replaces an actor's row. With a stored sequence of 5, an
        // incoming 5 returns false and writes nothing, while 6 overwrites.
        if (prior != null && prior.sequence >= value.sequence) return false
        // A message keeps at most 32 distinct actors, and an actor already present may still
        // update at that limit.
        check(old.size < 32 || prior != null) { "SOCIAL_REACTION_ACTOR_LIMIT" }
        val encoded = bytes {
            ChatSocialControlCodec.writeAddress(it, value.actor); it.writeLong(value.sequence); it.writeLong(value.issuedAt)
            it.writeBoolean(value.emoji != null); value.emoji?.let(it::writeUTF)
        }
        try {
            // The key is the hash of the actor's account and device, so each actor has exactly one
            // row per message.
            backend.put(
                reactionNamespace(peer, id),
                "${value.actor.accountId.value}\u0000${value.actor.deviceId}".hash(),
                encoded,
            )
        } finally {
            encoded.fill(0)
        }
        markAnnotated(peer, id)
        return true
    }

    /**
     * Returns true the first time a sender's operation id is seen and stores a replay record. A
     * repeat with an identical encoded control returns false. Different content under the same
     * sender and operation id throws SOCIAL_OPERATION_CONFLICT.
     */
    fun markSeen(value: ChatSocialControl): Boolean {
        val encoded = ChatSocialControlCodec.encode(value)
        val digest = try {
            MessageDigest.getInstance("SHA-256").digest(encoded)
        } finally {
            encoded.fill(0)
        }
        val key = "seen." + listOf(
            value.sender.accountId.value, value.sender.deviceId,
            value.operationId,
        ).joinToString("\u0000").hash()
        val prior = backend.get(namespace, key)
        try {
            if (prior != null) {
                // A record is an 8-byte expiry followed by the 32-byte SHA-256 digest, 40 bytes in
                // all, so bytes 8 to 40 are compared with the new digest.
                check(prior.size == 40 && MessageDigest.isEqual(prior.copyOfRange(8, 40), digest)) {
                    "SOCIAL_OPERATION_CONFLICT"
                }
                return false
            }
            // Caps replay records at 8192. The limit only falls as prune deletes expired records.
            check(rows("seen.").size < 8192) { "SOCIAL_REPLAY_LIMIT" }
            // Replay record: expiry plus a five-minute grace period, then the control digest.
            put(key, bytes {
                it.writeLong(value.expiresAt + 300_000L); it.write(digest)
            })
            return true
        } finally { prior?.fill(0); digest.fill(0) }
    }

    /**
     * Reads the leading expiry long of each "seen." row and deletes rows below now. For expiresAt
     * 1_000_000 the stored value is 1_300_000, so prune(1_300_000) keeps the row and
     * prune(1_300_001) deletes it.
     */
    fun prune(now: Long) = rows("seen.").forEach { (key, value) ->
        try { if (DataInputStream(value.inputStream()).readLong() < now) backend.delete(namespace, key) }
        finally { value.fill(0) }
    }

    /**
     * One row per address hash, so saving again for the same device overwrites its identity and
     * expiry.
     */
    fun saveCapability(address: MessagingDeviceAddress, identity: String, expiresAt: Long) =
        put("cap.${addressHash(address)}", bytes {
            ChatSocialControlCodec.writeAddress(it, address); it.writeUTF(identity); it.writeLong(expiresAt)
        })

    /**
     * Reads address, identity and expiry in write order, and any trailing bytes throw.
     */
    fun capabilities(): List<SocialPeerCapability> = rows("cap.").map { (_, raw) ->
        try {
            DataInputStream(raw.inputStream()).use { input ->
                SocialPeerCapability(ChatSocialControlCodec.readAddress(input), input.readUTF(), input.readLong())
                    .also { check(input.available() == 0) }
            }
        } finally {
            raw.fill(0)
        }
    }

    /**
     * The UUID is stored as its string text, one per address, and a second save replaces the
     * first.
     */
    fun saveProbe(address: MessagingDeviceAddress, id: UUID) =
        put("probe.${addressHash(address)}", id.toString().encodeToByteArray())
    fun probe(address: MessagingDeviceAddress): UUID? =
        read("probe.${addressHash(address)}") { UUID.fromString(it.decodeToString()) }
    fun clearProbe(address: MessagingDeviceAddress) { backend.delete(namespace, "probe.${addressHash(address)}") }

    private fun addressHash(address: MessagingDeviceAddress) =
        "${address.accountId.value}\u0000${address.deviceId}".hash()

    /**
     * Rows outside the prefix are zeroed here because they are dropped. The caller must zero the
     * values it gets back.
     */
    private fun rows(prefix: String): List<Pair<String, ByteArray>> =
        backend.entries(namespace).mapNotNull { entry ->
            if (entry.key.startsWith(prefix)) entry.key to entry.value else { entry.value.fill(0); null }
        }

    /**
     * The caller's array is zeroed after the write, so callers pass freshly built bytes and must
     * not reuse them.
     */
    private fun put(key: String, value: ByteArray) {
        try { backend.put(namespace, key, value) } finally { value.fill(0) }
    }

    /**
     * Returns null when the key is absent. The array is zeroed after block runs, so block must
     * copy out anything it keeps.
     */
    private fun <T> read(key: String, block: (ByteArray) -> T): T? =
        backend.get(namespace, key)?.let { try { block(it) } finally { it.fill(0) } }

    /**
     * The field order must match decodePending exactly. Each optional field is a boolean flag
     * followed by its value only when present.
     */
    private fun encodePending(item: PendingSocialOperation): ByteArray = bytes { output ->
        output.writeUTF(item.id.toString()); output.writeUTF(item.peer)
        // kind is stored as its ordinal byte, so reordering ChatSocialControlKind changes the
        // meaning of stored rows.
        output.writeByte(item.kind.ordinal); output.writeLong(item.issuedAt); output.writeLong(item.expiresAt)
        output.writeBoolean(item.messageId != null); item.messageId?.let(output::writeUTF)
        output.writeBoolean(item.conversationId != null); item.conversationId?.let(output::writeUTF)
        output.writeBoolean(item.reply != null); item.reply?.let {
            output.writeUTF(it.messageId); output.writeUTF(it.authorAccountId)
        }
        output.writeBoolean(item.emoji != null); item.emoji?.let(output::writeUTF)
        output.writeLong(item.sequence)
        output.writeBoolean(item.recipientDevice != null); item.recipientDevice?.let(output::writeInt)
        output.writeBoolean(item.probeId != null); item.probeId?.let { output.writeUTF(it.toString()) }
    }

    private fun decodePending(raw: ByteArray): PendingSocialOperation =
        DataInputStream(raw.inputStream()).use { input ->
            val id = UUID.fromString(input.readUTF())
            val peer = input.readUTF()
            // An ordinal beyond the enum's size throws IndexOutOfBoundsException.
            val kind = ChatSocialControlKind.entries[input.readUnsignedByte()]
            val issuedAt = input.readLong()
            val expiresAt = input.readLong()
            val messageId = if (input.readBoolean()) input.readUTF() else null
            val conversationId = if (input.readBoolean()) input.readUTF() else null
            val reply = if (input.readBoolean()) ChatReplyReference(input.readUTF(), input.readUTF()) else null
            val emoji = if (input.readBoolean()) input.readUTF() else null
            val sequence = input.readLong()
            val recipientDevice = if (input.readBoolean()) input.readInt() else null
            val probeId = if (input.readBoolean()) UUID.fromString(input.readUTF()) else null
            check(input.available() == 0)
            PendingSocialOperation(
                id = id,
                peer = peer,
                kind = kind,
                issuedAt = issuedAt,
                expiresAt = expiresAt,
                messageId = messageId,
                conversationId = conversationId,
                reply = reply,
                emoji = emoji,
                sequence = sequence,
                recipientDevice = recipientDevice,
                probeId = probeId,
            )
        }

    /**
     * use closes the DataOutputStream, which flushes it before toByteArray copies the buffer.
     */
    private fun bytes(block: (DataOutputStream) -> Unit): ByteArray =
        ByteArrayOutputStream().also { DataOutputStream(it).use(block) }.toByteArray()

    companion object {
        // SHA-256 of the UTF-8 bytes, encoded as URL-safe Base64 without padding, always gives 43
        // characters.
        private fun String.hash(): String = Base64.getUrlEncoder()
            .withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(encodeToByteArray()))
    }
}
