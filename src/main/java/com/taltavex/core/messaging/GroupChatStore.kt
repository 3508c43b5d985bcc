/*
 * Persists one device's group chat state in a ProtocolStateBackend, split across namespaces whose
 * names hash the local account and device. A metadata namespace holds rooms, invitations, floors,
 * closure marks, the error code, the clock, replay records and early frames. A queue namespace
 * holds outgoing intents and attachment publications, each group gets its own history namespace
 * for messages, counters and reactions, and an index namespace maps message ids to groups. Values
 * are framed with GroupChatFrameCodec, and byte arrays passed to or read from the backend are
 * zero-filled after use. Room, invitation, error, publication, message, read-state and reaction
 * changes end with touch, which bumps a generation counter.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.ProtocolStateBackend
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

/**
 * Keeps only the backend and key names derived from the local address, so all state lives in the
 * backend and two instances built for the same address read and write the same entries.
 */
internal class GroupChatStore(
    val backend: ProtocolStateBackend,
    local: MessagingDeviceAddress,
) {
    /**
     * NUL separators keep the account and device parts from running together before hashing.
     */
    private val profile = "${local.accountId}\u0000${local.deviceId}"
    /**
     * Metadata and queue hash the same profile but use different prefixes, so the two namespaces
     * never share a name.
     */
    private val metadata = "group.meta.v1.${digest(profile)}"
    private val queue = "group.queue.v1.${digest(profile)}"
    /**
     * Each group gets its own namespace by hashing the profile together with the groupUuid of the
     * group.
     */
    private fun history(group: String) = "group.hist.v1.${digest("$profile\u0000${groupUuid(group)}")}"
    /**
     * Returns the same name on every call; message ids are its keys and group ids its values.
     */
    private fun index() = "group.index.v1.${digest(profile)}"

    /**
     * A missing generation reads as 0.
     */
    fun generation() = read(metadata, "generation") { GroupChatFrameCodec.read(it) { input -> input.readLong() } } ?: 0L
    /**
     * Reads the current value, then writes it plus one; Math.addExact throws ArithmeticException
     * at Long.MAX_VALUE instead of wrapping.
     */
    private fun touch() = put(metadata, "generation", GroupChatFrameCodec.write { it.writeLong(Math.addExact(generation(), 1)) })

    /**
     * Decodes every metadata row under "room." and wipes each row's bytes after decoding.
     */
    fun rooms() = rows(metadata, "room.").map { it.second.use(::decodeRoom) }
    fun room(id: String) = read(metadata, "room.${groupUuid(id)}") { decodeRoom(it) }
    fun save(room: StoredGroupRoom) {
        // Every pending join must belong to a member of the snapshot, or IllegalArgumentException
        // is thrown; decodeRoom checks the same rule on read.
        require(room.joinInvitations.keys.all { room.snapshot.member(it) != null })
        // Caps stored rooms at 128, but a save still proceeds at the cap when room(groupId)
        // already returns a room.
        check(rooms().size < 128 || room(room.snapshot.groupId) != null) {
            "GROUP_COUNT_LIMIT"
        }
        put(metadata, "room.${room.snapshot.groupId}", GroupChatFrameCodec.write { output ->
            output.writeInt(0x52475231)
            GroupChatFrameCodec.snapshot(output, room.snapshot)
            output.writeLong(room.createdAt)
            GroupChatFrameCodec.optional(output, room.localInvitation?.toString())
            output.writeLong(room.revisionFloor)
            // The join count is written as a single byte, and decodeRoom rejects any count above
            // 16.
            output.writeByte(room.joinInvitations.size)
            // Pending joins are written in a stable address order.
            room.joinInvitations.entries
                .sortedWith(Comparator { left, right -> compare(left.key, right.key) })
                .forEach { (address, invitation) ->
                    GroupChatFrameCodec.address(output, address)
                    // Each invitation UUID is stored as its string form and parsed back with
                    // UUID.fromString.
                    output.writeUTF(invitation.toString())
                }
        })
        // Bumps the generation only after the room bytes have been written.
        touch()
    }

    /**
     * Each value is a length-prefixed encoded frame followed by the accepted flag; the outgoing
     * flag chooses between the "out." and "in." rows.
     */
    fun invitations(outgoing: Boolean = false) = rows(metadata, if (outgoing) "out." else "in.").map { (key, bytes) ->
        bytes.use { encoded ->
            GroupChatFrameCodec.read(encoded) { input ->
                val count = input.readInt()
                // The length must be between 1 and 32,000 and fit in what the stream reports as
                // remaining, so a stored count of 40 with only 30 bytes left fails before any
                // buffer is allocated.
                require(count in 1..32_000 &&
                    count <= input.available())
                val frameBytes = ByteArray(count)
                try {
                    input.readFully(frameBytes)
                    StoredGroupInvitation(GroupChatFrameCodec.decodeBinary(frameBytes), input.readBoolean())
                } finally {
                    // The temporary frame copy is wiped even when decoding throws.
                    frameBytes.fill(0)
                }
            }
        }
    }
    /**
     * The frame must carry an invitationId, or IllegalStateException is thrown; that id becomes
     * the key.
     */
    fun saveInvitation(value: StoredGroupInvitation, outgoing: Boolean = false) {
        val prefix = if (outgoing) "out." else "in."
        val invitationId = checkNotNull(value.frame.invitationId)
        // Each direction is capped at 64 entries, while replacing an existing id is still allowed
        // at the cap; counting decodes every row of that direction.
        check(invitations(outgoing).size < 64 ||
            read(metadata, "$prefix$invitationId") { true } == true) {
            "GROUP_INVITATION_LIMIT"
        }
        put(metadata, "$prefix$invitationId", GroupChatFrameCodec.write { output ->
            val frameBytes = GroupChatFrameCodec.encodeBinary(value.frame)
            try {
                output.writeInt(frameBytes.size)
                output.write(frameBytes)
                output.writeBoolean(value.accepted)
            } finally {
                // Wipes the encoded frame even if writing it fails.
                frameBytes.fill(0)
            }
        })
        touch()
    }
    fun removeInvitation(id: UUID, outgoing: Boolean = false) {
        // touch runs whether or not the key existed.
        backend.delete(metadata, "${if (outgoing) "out." else "in."}$id")
        touch()
    }

    /**
     * A missing floor reads as -1.
     */
    fun floor(id: String) = read(metadata, "floor.${groupUuid(id)}") { GroupChatFrameCodec.read(it) { input -> input.readLong() } } ?: -1L
    /**
     * The floor only rises: with a stored 7, floor(id, 5) keeps 7 and floor(id, 9) stores 9.
     */
    fun floor(id: String, revision: Long) = put(metadata, "floor.${groupUuid(id)}", GroupChatFrameCodec.write {
        it.writeLong(max(revision, floor(id)))
    })
    /**
     * Only the key's presence marks a group closed, and no method here removes it.
     */
    fun closed(id: String) = read(metadata, "closed.${groupUuid(id)}") { true } == true
    fun close(id: String) = put(metadata, "closed.${groupUuid(id)}", byteArrayOf(1))
    /**
     * A stored code that does not match the pattern makes the read throw, not return it.
     */
    fun error() = read(metadata, "error") {
        it.decodeToString().also { code -> require(code.matches(Regex("[A-Z0-9_]{1,96}"))) }
    }
    fun error(code: String?) {
        // Setting the same code again returns early, so repeated reports do not bump the
        // generation.
        if (error() == code) return
        if (code == null) backend.delete(metadata, "error")
        else put(metadata, "error", code.encodeToByteArray())
        touch()
    }

    // Keeps the highest clock seen and reports whether `now` has not gone back before it.
    fun nowMaximum(now: Long): Boolean {
        // Zero or negative times are rejected.
        require(now > 0)
        val previous = read(metadata, "clock") { GroupChatFrameCodec.read(it) { input -> input.readLong() } } ?: now
        put(metadata, "clock", GroupChatFrameCodec.write { it.writeLong(max(previous, now)) })
        return now >= previous
    }
    /**
     * Read-only check against the stored clock that never updates it; with nothing stored it
     * compares now with itself and returns true.
     */
    fun clockCurrent(now: Long) = (read(metadata, "clock") { GroupChatFrameCodec.read(it) { input -> input.readLong() } } ?: now) <= now
    // Replay record: 8-byte expiry followed by the SHA-256 of the encoded frame.
    fun seen(frame: GroupChatFrame): Boolean {
        val key = "seen.${digest(
            "${frame.sender.accountId}\u0000${frame.sender.deviceId}\u0000${frame.operationId}"
        )}"
        val frameDigest = GroupChatFrameCodec.encodeBinary(frame).use { encoded ->
            MessageDigest.getInstance("SHA-256").digest(encoded)
        }
        val stored = backend.get(metadata, key)
        if (stored != null) {
            try {
                // 40 bytes are the 8-byte expiry plus the 32-byte SHA-256; the digest comparison
                // uses MessageDigest.isEqual.
                require(stored.size == 40 &&
                    MessageDigest.isEqual(stored.copyOfRange(8, 40), frameDigest)) {
                    "GROUP_OPERATION_CONFLICT"
                }
            } finally {
                stored.fill(0)
                frameDigest.fill(0)
            }
            return false
        }
        // Counting wipes every replay row, and new operations fail at 16,384 records until prune
        // removes expired ones.
        check(rows(metadata, "seen.").onEach { it.second.fill(0) }.size < 16_384) {
            "GROUP_REPLAY_LIMIT"
        }
        try {
            put(metadata, key, GroupChatFrameCodec.write {
                // The record is kept 86,400,000 past the frame's expiry, one day if times are
                // milliseconds; addExact throws instead of overflowing.
                it.writeLong(Math.addExact(frame.expiresAt, 24L * 60 * 60 * 1_000L))
                it.write(frameDigest)
            })
        } finally {
            frameDigest.fill(0)
        }
        return true
    }
    /**
     * Deletes replay records whose stored expiry is at or before now, and early frames whose own
     * expiresAt is. The rows are collected as lists before any delete runs.
     */
    fun prune(now: Long) {
        rows(metadata, "seen.").forEach { (key, bytes) ->
            bytes.use {
                // Only the leading 8 expiry bytes are decoded.
                if (GroupChatFrameCodec.read(it.copyOfRange(0, 8)) { input -> input.readLong() } <= now) {
                    backend.delete(metadata, key)
                }
            }
        }
        rows(metadata, "early.").forEach { (key, bytes) ->
            bytes.use {
                if (GroupChatFrameCodec.decodeBinary(it).expiresAt <= now) {
                    backend.delete(metadata, key)
                }
            }
        }
    }

    /**
     * Sorted by issuedAt, then by operationId string as a tiebreak. pendingOnly keeps intents that
     * are neither accepted nor cancelled.
     */
    fun intents(pendingOnly: Boolean = false) = rows(queue, "op.").map { (_, bytes) ->
        bytes.use { encoded ->
            GroupChatFrameCodec.read(encoded) { input ->
                val accepted = input.readBoolean()
                val cancelled = input.readBoolean()
                val count = input.readInt()
                require(count in 1..32_000 &&
                    count <= input.available())
                val frameBytes = ByteArray(count)
                try {
                    input.readFully(frameBytes)
                    GroupChatIntent(GroupChatFrameCodec.decodeBinary(frameBytes), accepted, cancelled)
                } finally {
                    frameBytes.fill(0)
                }
            }
        }
    }.filter { !pendingOnly || (!it.accepted && !it.cancelled) }
        .sortedWith(compareBy({ it.frame.issuedAt }, { it.frame.operationId.toString() }))
    /**
     * Same layout as intents: accepted, cancelled, then the length-prefixed frame.
     */
    fun intent(id: UUID) = read(queue, "op.$id") { bytes ->
        GroupChatFrameCodec.read(bytes) { input ->
            val accepted = input.readBoolean()
            val cancelled = input.readBoolean()
            val count = input.readInt()
            require(count in 1..32_000 &&
                count <= input.available())
            val frameBytes = ByteArray(count)
            try {
                input.readFully(frameBytes)
                GroupChatIntent(GroupChatFrameCodec.decodeBinary(frameBytes), accepted, cancelled)
            } finally {
                frameBytes.fill(0)
            }
        }
    }
    /**
     * Upserts by operation id, capped at 4,096 unless the id already exists; unlike most writes it
     * does not bump the generation.
     */
    fun intent(value: GroupChatIntent) {
        check(intents().size < 4_096 || intent(value.frame.operationId) != null) {
            "GROUP_OUTBOX_LIMIT"
        }
        put(queue, "op.${value.frame.operationId}", GroupChatFrameCodec.write { output ->
            output.writeBoolean(value.accepted)
            output.writeBoolean(value.cancelled)
            // The encoded frame is wiped once copied into the output.
            GroupChatFrameCodec.encodeBinary(value.frame).use { frameBytes ->
                output.writeInt(frameBytes.size)
                output.write(frameBytes)
            }
        })
    }
    fun removeIntent(id: UUID) {
        backend.delete(queue, "op.$id")
    }

    /**
     * Decodes every queue row under "media.".
     */
    fun attachmentPublications() = rows(queue, "media.").map { (_, bytes) ->
        bytes.use(::decodePublication)
    }
    fun attachmentPublication(group: String, fileId: String) =
        read(queue, publicationKey(group, fileId), ::decodePublication)
    /**
     * Parses the source only to learn its fileId; a failed parse throws IllegalStateException, and
     * the parsed private key is destroyed in finally.
     */
    fun saveAttachmentPublication(value: GroupAttachmentPublication) {
        val attachment = checkNotNull(SecureAttachment.parse(value.source))
        try {
            val key = publicationKey(value.groupId, attachment.fileId)
            // Caps publications at 64, while an existing key can still be replaced at the cap.
            check(attachmentPublications().size < 64 || read(queue, key) { true } == true) {
                "GROUP_MEDIA_PUBLICATION_LIMIT"
            }
            put(queue, key, GroupChatFrameCodec.write { output ->
                output.writeInt(0x52475031)
                output.writeUTF(value.messageId)
                output.writeUTF(value.groupId)
                GroupChatFrameCodec.string(output, value.source)
                output.writeLong(value.createdAt)
                output.writeLong(value.expiresAt)
                // The target count is one byte, and decodePublication accepts at most 16.
                output.writeByte(value.targets.size)
                value.targets.forEach { target ->
                    GroupChatFrameCodec.address(output, target.address)
                    output.writeLong(target.epoch)
                    GroupChatFrameCodec.string(output, target.descriptor)
                    output.writeBoolean(target.uploaded)
                }
            })
            touch()
        } finally {
            attachment.destroyPrivateKey()
        }
    }
    /**
     * Rebuilds the same key from the source's fileId, so the source must still parse.
     */
    fun removeAttachmentPublication(value: GroupAttachmentPublication) {
        val attachment = checkNotNull(SecureAttachment.parse(value.source))
        try {
            backend.delete(queue, publicationKey(value.groupId, attachment.fileId))
            touch()
        } finally {
            attachment.destroyPrivateKey()
        }
    }
    /**
     * fileId must be exactly 32 lowercase hex characters; the groupUuid result is discarded and
     * the key uses group as passed.
     */
    private fun publicationKey(group: String, fileId: String): String {
        groupUuid(group)
        require(fileId.matches(Regex("[0-9a-f]{32}")))
        return "media.$group.$fileId"
    }
    /**
     * Besides the header check, messageId and groupId must pass groupUuid, and createdAt must be
     * positive with expiresAt after it.
     */
    private fun decodePublication(bytes: ByteArray) = GroupChatFrameCodec.read(bytes) { input ->
        require(input.readInt() == 0x52475031)
        val messageId = input.readUTF().also { groupUuid(it) }
        val groupId = input.readUTF().also { groupUuid(it) }
        val source = GroupChatFrameCodec.string(input)
        val createdAt = input.readLong()
        val expiresAt = input.readLong()
        require(createdAt > 0 && expiresAt > createdAt)
        val count = input.readUnsignedByte()
        require(count <= 16)
        val targets = List(count) {
            GroupAttachmentTarget(
                address = GroupChatFrameCodec.address(input),
                epoch = input.readLong(),
                descriptor = GroupChatFrameCodec.string(input),
                uploaded = input.readBoolean(),
            )
        }
        // Each account may appear once among the targets, so two devices of one account are
        // rejected.
        require(targets.map { it.address.accountId }.distinct().size == targets.size)
        GroupAttachmentPublication(messageId, groupId, source, createdAt, expiresAt, targets)
    }

    /**
     * Starts at 1 when nothing is stored and persists the new value before returning it.
     */
    fun nextReactionSequence(group: String): Long {
        val key = history(group)
        val value = (read(key, "reaction-sequence") { GroupChatFrameCodec.read(it) { input ->
            input.readLong()
        } } ?: 0L) + 1
        require(value > 0)
        put(key, "reaction-sequence", GroupChatFrameCodec.write { it.writeLong(value) })
        return value
    }
    /**
     * Holds the highest assigned position, which is the number of messages saved in the group.
     */
    fun count(group: String) = read(history(group), "count") {
        GroupChatFrameCodec.read(it) { input -> input.readLong() }
    } ?: 0L
    fun readCursor(group: String) = read(history(group), "read-cursor") {
        GroupChatFrameCodec.read(it) { input -> input.readLong() }
    } ?: 0L
    fun unread(group: String) = read(history(group), "unread") {
        GroupChatFrameCodec.read(it) { input -> input.readInt() }
    } ?: 0
    /**
     * Does not bump the generation.
     */
    fun incrementUnread(group: String) = put(history(group), "unread", GroupChatFrameCodec.write {
        it.writeInt(Math.addExact(unread(group), 1))
    })
    /**
     * Moves the read cursor to the current count and zeroes the unread count, returning early when
     * both already match.
     */
    fun markRead(group: String) {
        if (readCursor(group) == count(group) && unread(group) == 0) {
            return
        }
        put(history(group), "read-cursor", GroupChatFrameCodec.write { it.writeLong(count(group)) })
        put(history(group), "unread", GroupChatFrameCodec.write { it.writeInt(0) })
        touch()
    }

    fun message(group: String, id: String) = read(history(group), "m.${groupUuid(id)}") {
        decodeMessage(it)
    }
    /**
     * The index gives the message's group, and the message is then loaded from that group's
     * history.
     */
    fun message(id: String) = read(index(), groupUuid(id)) {
        it.decodeToString()
    }?.let { message(it, id) }
    /**
     * Saving an id that already exists keeps its position and lets fields outside the checked five
     * change, such as status and receipt sets. A differing group, sender, text, reply or creation
     * time throws GROUP_MESSAGE_CONFLICT.
     */
    fun save(message: StoredGroupMessage): StoredGroupMessage {
        val key = history(message.groupId)
        val existing = message(message.id)
        require(existing == null || (
                existing.groupId == message.groupId &&
                    existing.sender == message.sender &&
                    existing.text == message.text &&
                    existing.reply == message.reply &&
                    existing.createdAt == message.createdAt
                )) { "GROUP_MESSAGE_CONFLICT" }
        // A new message takes count plus one, so with count 41 it gets position 42.
        val position = existing?.position ?: Math.addExact(count(message.groupId), 1L)
        val stored = message.copy(position = position)
        put(key, "m.${message.id}", encodeMessage(stored))
        if (existing == null) {
            // Zero-padding to 20 digits keeps the string order of position keys equal to their
            // numeric order, so 9 sorts before 10.
            put(
                key,
                "i.${position.toString().padStart(20, '0')}",
                message.id.encodeToByteArray(),
            )
            put(key, "count", GroupChatFrameCodec.write { it.writeLong(position) })
            // The index entry is written only for new messages, after the history entries.
            put(index(), message.id, message.groupId.encodeToByteArray())
        }
        touch()
        return stored
    }
    /**
     * Returns up to limit messages ending at end, oldest first. With count 250 and limit 100 it
     * reads positions 151 to 250, and with end 50 it reads 1 to 50.
     */
    fun window(group: String, end: Long = count(group), limit: Int = 100): List<StoredGroupMessage> {
        require(limit in 1..2_000)
        val key = history(group)
        // An end past the count is clamped to the count, and positions with no entry are skipped.
        val safeEnd = min(end, count(group))
        if (safeEnd <= 0) return emptyList()
        return (max(1L, safeEnd - limit + 1)..safeEnd).mapNotNull { position ->
            read(key, "i.${position.toString().padStart(20, '0')}") {
                it.decodeToString()
            }?.let { message(group, it) }
        }
    }
    /**
     * Returns an empty list when the message has no reactions.
     */
    fun reactions(group: String, message: String) =
        read(history(group), "react.${groupUuid(message)}") {
            GroupChatFrameCodec.read(it) { input ->
                val count = input.readUnsignedByte()
                require(count <= 16)
                List(count) {
                    StoredGroupReaction(GroupChatFrameCodec.address(input), input.readLong(), input.readLong(), GroupChatFrameCodec.optional(input))
                }
            }
        } ?: emptyList()
    /**
     * Keeps one reaction per account: a newer epoch wins, and within the same epoch only a higher
     * sequence replaces. From epoch 3 sequence 7, (3,7) and (2,99) are ignored, while (3,8) and
     * (4,1) replace it.
     */
    fun reaction(group: String, message: String, value: StoredGroupReaction) {
        val current = reactions(group, message)
        val previous = current.firstOrNull { it.actor.accountId == value.actor.accountId }
        if (previous != null && (value.actorEpoch < previous.actorEpoch ||
                (value.actorEpoch == previous.actorEpoch && value.sequence <= previous.sequence))) return
        val next = (current.filterNot { it.actor.accountId == value.actor.accountId } + value)
            .sortedBy { it.actor.accountId.value }
        // A 17th distinct account makes the update throw.
        require(next.size <= 16)
        put(history(group), "react.${groupUuid(message)}", GroupChatFrameCodec.write { output ->
            output.writeByte(next.size)
            next.forEach {
                GroupChatFrameCodec.address(output, it.actor)
                output.writeLong(it.actorEpoch)
                output.writeLong(it.sequence)
                GroupChatFrameCodec.optional(output, it.emoji)
            }
        })
        touch()
    }
    /**
     * Stores the encoded frame under its operation id; the 128 cap applies only to new ids.
     */
    fun early(frame: GroupChatFrame) {
        val existing = read(metadata, "early.${frame.operationId}") { true } == true
        if (!existing) {
            check(rows(metadata, "early.").onEach { it.second.fill(0) }.size < 128) {
                "GROUP_EARLY_CONTROL_LIMIT"
            }
        }
        put(metadata, "early.${frame.operationId}", GroupChatFrameCodec.encodeBinary(frame))
    }
    /**
     * Decodes every early frame and keeps those for the given group and message.
     */
    fun earlyFor(group: String, message: String) = rows(metadata, "early.")
        .map { (_, bytes) -> bytes.use(GroupChatFrameCodec::decodeBinary) }
        .filter { it.groupId == group && it.messageId == message }
    // Roster changes first, then posts, then the rest; each by revision and issue time.
    fun earlyGroup(group: String) = rows(metadata, "early.")
        .map { (_, bytes) -> bytes.use(GroupChatFrameCodec::decodeBinary) }
        .filter { it.groupId == group }
        .sortedWith(
            compareBy<GroupChatFrame>({ frame -> when (frame.kind) {
                // Roster frames sort first.
                GroupChatFrameKind.ROSTER -> 0
                GroupChatFrameKind.POST -> 1
                else -> 2
            } }, { it.revision }, { it.issuedAt })
        )
    /**
     * Removing an absent id goes straight to the backend delete.
     */
    fun removeEarly(id: UUID) {
        backend.delete(metadata, "early.$id")
    }

    /**
     * Field order here must match decodeMessage exactly; a null readAt is written as -1.
     */
    private fun encodeMessage(m: StoredGroupMessage) = GroupChatFrameCodec.write { output ->
        output.writeInt(0x52474D31)
        output.writeUTF(m.id)
        output.writeUTF(m.groupId)
        GroupChatFrameCodec.address(output, m.sender)
        GroupChatFrameCodec.string(output, m.text)
        GroupChatFrameCodec.reply(output, m.reply)
        output.writeLong(m.createdAt)
        output.writeLong(m.revision)
        output.writeBoolean(m.outgoing)
        output.writeUTF(m.status.name)
        output.writeLong(m.readAt ?: -1)
        output.writeLong(m.position)
        // Recipients are written as a one-byte count followed by address and epoch pairs, and
        // decodeMessage rejects counts above 15.
        output.writeByte(m.recipients.size)
        m.recipients.forEach { GroupChatFrameCodec.address(output, it.address); output.writeLong(it.epoch) }
        output.addresses(m.delivered)
        output.addresses(m.read)
        output.addresses(m.accepted)
    }
    private fun decodeMessage(bytes: ByteArray) = GroupChatFrameCodec.read(bytes) { input ->
        require(input.readInt() == 0x52474D31)
        val id = input.readUTF()
        val group = input.readUTF()
        val sender = GroupChatFrameCodec.address(input)
        val text = GroupChatFrameCodec.string(input)
        val reply = GroupChatFrameCodec.reply(input)
        val createdAt = input.readLong()
        val revision = input.readLong()
        val outgoing = input.readBoolean()
        val status = ChatMessageStatus.valueOf(input.readUTF())
        // Any readAt of zero or below decodes as null.
        val readAt = input.readLong().takeIf { it > 0 }
        val position = input.readLong()
        val count = input.readUnsignedByte()
        require(count <= 15)
        // Arguments are evaluated left to right, so recipients and then the delivered, read and
        // accepted sets are read in stream order; position was read earlier.
        StoredGroupMessage(
            id,
            group,
            sender,
            text,
            reply,
            createdAt,
            revision,
            outgoing,
            status,
            readAt,
            List(count) { GroupRecipientEpoch(GroupChatFrameCodec.address(input), input.readLong()) },
            input.addresses(),
            input.addresses(),
            position,
            input.addresses(),
        )
    }
    /**
     * Rejects a wrong header, more than 16 joins, duplicate join addresses and joins from
     * non-members.
     */
    private fun decodeRoom(bytes: ByteArray) = GroupChatFrameCodec.read(bytes) { input ->
        require(input.readInt() == 0x52475231)
        val snapshot = GroupChatFrameCodec.snapshot(input)
        val createdAt = input.readLong()
        // The local invitation is optional and parsed as a UUID when present.
        val local = GroupChatFrameCodec.optional(input)?.let(UUID::fromString)
        val floor = input.readLong()
        val count = input.readUnsignedByte()
        require(count <= 16)
        val invitations = LinkedHashMap<MessagingDeviceAddress, UUID>()
        repeat(count) {
            // A non-null return from put means the address appeared twice.
            require(invitations.put(
                GroupChatFrameCodec.address(input),
                UUID.fromString(input.readUTF()),
            ) == null)
        }
        require(invitations.keys.all { snapshot.member(it) != null })
        StoredGroupRoom(snapshot, createdAt, local, invitations, floor)
    }
    /**
     * Sorting with compare makes the encoded bytes independent of the set's iteration order.
     */
    private fun DataOutputStream.addresses(values: Set<MessagingDeviceAddress>) { writeByte(values.size); values.sortedWith(Comparator { a, b -> compare(a, b) }).forEach { GroupChatFrameCodec.address(this, it) } }
    private fun DataInputStream.addresses(): Set<MessagingDeviceAddress> {
        val count = readUnsignedByte()
        require(count <= 16)
        val values = List(count) { GroupChatFrameCodec.address(this) }.toSet()
        // Duplicate addresses shrink the set, so the size check rejects them.
        require(values.size == count)
        return values
    }
    // Entries outside the prefix are wiped right away.
    private fun rows(namespace: String, prefix: String) =
        backend.entries(namespace).mapNotNull { (key, value) ->
            if (key.startsWith(prefix)) key to value else {
                value.fill(0)
                null
            }
        }
    /**
     * The caller's array is wiped even if the backend throws, so it must not be reused after put.
     */
    private fun put(namespace: String, key: String, value: ByteArray) {
        try {
            backend.put(namespace, key, value)
        } finally {
            value.fill(0)
        }
    }
    /**
     * Returns null when the key is absent, and otherwise the block's result after the bytes are
     * wiped.
     */
    private fun <T> read(namespace: String, key: String, block: (ByteArray) -> T) =
        backend.get(namespace, key)?.use(block)
    /**
     * Wipes the array after the block runs, even when it throws.
     */
    private inline fun <T> ByteArray.use(block: (ByteArray) -> T) =
        try { block(this) } finally { fill(0) }
    /**
     * URL-safe Base64 without padding turns the 32-byte SHA-256 into 43 characters.
     */
    private fun digest(value: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(
        MessageDigest.getInstance("SHA-256").digest(value.encodeToByteArray())
    )
    /**
     * Orders by account value first, then by deviceId.
     */
    private fun compare(a: MessagingDeviceAddress, b: MessagingDeviceAddress): Int {
        val account = a.accountId.value.compareTo(b.accountId.value)
        return if (account != 0) account else a.deviceId.compareTo(b.deviceId)
    }
}
