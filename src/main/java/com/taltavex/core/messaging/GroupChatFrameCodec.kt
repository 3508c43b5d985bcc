/*
 * Turns a GroupChatFrame into a byte payload and back: the prefix followed by URL-safe Base64 (no
 * padding) of a binary layout. encode runs encodeBinary and then Base64. decode checks the prefix
 * and size, Base64-decodes, and runs decodeBinary, which must read every field in exactly the
 * order encodeBinary writes it. Each overloaded helper pairs a writer with its reader, so any
 * layout change must touch both. Temporary binary buffers are zero-filled after use.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.MessagingAccountId
import com.taltavex.core.protocol.MessagingDeviceAddress
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Base64
import java.util.UUID

object GroupChatFrameCodec {
    private val prefix =
        "RAVEN_EPHEMERAL_CONTROL_V1:GROUP_CHAT:".encodeToByteArray()

    /**
     * Arrays shorter than the prefix return false; only the prefix is compared, not the payload
     * after it.
     */
    fun reserved(bytes: ByteArray): Boolean =
        bytes.size >= prefix.size &&
            prefix.indices.all { index ->
                bytes[index] == prefix[index]
            }

    fun encode(frame: GroupChatFrame): ByteArray {
        val binary = encodeBinary(frame)
        return try {
            // The finally block wipes the intermediate binary even if Base64 encoding throws; the
            // returned array is a new concatenation.
            prefix + Base64.getUrlEncoder().withoutPadding().encode(binary)
        } finally {
            binary.fill(0)
        }
    }

    fun decode(bytes: ByteArray): GroupChatFrame {
        // The 32000 limit covers the whole payload, prefix included, and is checked before any
        // decoding work.
        require(
            reserved(bytes) &&
                bytes.size <= 32000
        )
        val binary =
            Base64.getUrlDecoder().decode(
                bytes.copyOfRange(prefix.size, bytes.size)
            )
        return try {
            decodeBinary(binary)
        } finally {
            binary.fill(0)
        }
    }

    fun encodeBinary(frame: GroupChatFrame): ByteArray = write { output ->
        // Frame magic "RGC1"
        output.writeInt(0x52474331)
        output.writeUTF(frame.groupId)
        output.writeUTF(frame.operationId.toString())
        // Kinds travel by ordinal, so reordering or inserting GroupChatFrameKind entries changes
        // the meaning of frames already encoded.
        output.writeByte(frame.kind.ordinal)
        address(output, frame.sender)
        address(output, frame.recipient)
        output.writeLong(frame.revision)
        output.writeLong(frame.recipientEpoch)
        output.writeLong(frame.issuedAt)
        output.writeLong(frame.expiresAt)
        optional(output, frame.invitationId?.toString())
        // This presence flag is what the reader's readBoolean consumes before choosing whether to
        // parse a snapshot.
        output.writeBoolean(frame.snapshot != null)
        frame.snapshot?.let { snapshot(output, it) }
        optional(output, frame.messageId)
        optional(output, frame.text)
        reply(output, frame.reply)
        optional(output, frame.targetAuthor)
        optional(output, frame.emoji)
        output.writeLong(frame.sequence)
        optional(output, frame.receiptKind?.name)
    }

    fun decodeBinary(bytes: ByteArray): GroupChatFrame = read(bytes) { input ->
        require(input.readInt() == 0x52474331)
        val groupId = input.readUTF()
        val operationId = UUID.fromString(input.readUTF())
        val kind =
            GroupChatFrameKind.entries
                .getOrNull(input.readUnsignedByte()) ?: error(
                "GROUP_FRAME_KIND"
            )
        GroupChatFrame(
            groupId = groupId,
            operationId = operationId,
            kind = kind,
            sender = address(input),
            recipient = address(input),
            revision = input.readLong(),
            recipientEpoch = input.readLong(),
            issuedAt = input.readLong(),
            expiresAt = input.readLong(),
            invitationId =
                optional(input)?.let {
                    UUID.fromString(it)
                },
            snapshot =
                if (input.readBoolean()) {
                    snapshot(input)
                } else {
                    null
                },
            messageId = optional(input),
            text = optional(input),
            reply = reply(input),
            targetAuthor = optional(input),
            emoji = optional(input),
            sequence = input.readLong(),
            receiptKind =
                optional(input)?.let {
                    // Receipt kinds travel by name, so renaming a constant breaks decoding, and
                    // valueOf throws on unknown names.
                    GroupChatReceiptKind.valueOf(it)
                },
        )
    }

    fun snapshot(
        output: DataOutputStream,
        snapshot: GroupChatSnapshot,
    ) {
        output.writeUTF(snapshot.groupId)
        string(output, snapshot.title)
        address(output, snapshot.host)
        output.writeLong(snapshot.revision)
        output.writeBoolean(snapshot.active)
        // writeByte keeps only the low 8 bits, and the reader accepts only 1 to 16 members, so an
        // empty or larger list encodes but fails to decode.
        output.writeByte(snapshot.members.size)
        snapshot.members.forEach { member ->
            address(output, member.address)
            output.writeLong(member.joinedRevision)
        }
    }

    fun snapshot(input: DataInputStream): GroupChatSnapshot {
        val groupId = input.readUTF()
        val title = string(input)
        val host = address(input)
        val revision = input.readLong()
        val active = input.readBoolean()
        val memberCount = input.readUnsignedByte()
        require(memberCount in 1..16)
        val members =
            List(memberCount) {
                GroupChatMember(address(input), input.readLong())
            }
        return GroupChatSnapshot(
            groupId,
            title,
            host,
            revision,
            members,
            active,
        )
    }

    fun address(
        output: DataOutputStream,
        address: MessagingDeviceAddress,
    ) {
        output.writeUTF(address.accountId.value)
        // writeUTF uses modified UTF-8 with a two-byte length; the account checks are enforced
        // only when reading.
        output.writeInt(address.deviceId)
    }

    fun address(input: DataInputStream): MessagingDeviceAddress {
        // Account ids must be non-blank, at most 256 chars and free of control characters
        val account =
            input.readUTF().also {
                // For example, an id of 257 characters or one containing a newline fails with
                // IllegalArgumentException.
                require(!it.isBlank() && it.length <= 256 && it.none { char -> Character.isISOControl(char) })
            }
        return MessagingDeviceAddress(MessagingAccountId(account), input.readInt())
    }

    fun reply(
        output: DataOutputStream,
        value: ChatReplyReference?,
    ) {
        output.writeBoolean(value != null)
        value?.let {
            // Reply fields use writeUTF, not the length-prefixed string helper, so they are not
            // bounded by the 16000-byte cap.
            output.writeUTF(it.messageId)
            output.writeUTF(it.authorAccountId)
        }
    }

    fun reply(input: DataInputStream): ChatReplyReference? =
        if (input.readBoolean()) {
            ChatReplyReference(input.readUTF(), input.readUTF())
        } else {
            null
        }

    fun optional(
        output: DataOutputStream,
        value: String?,
    ) {
        output.writeBoolean(value != null)
        value?.let { string(output, it) }
    }

    fun optional(input: DataInputStream): String? =
        if (input.readBoolean()) string(input) else null

    fun string(
        output: DataOutputStream,
        value: String,
    ) {
        val bytes = value.encodeToByteArray()
        // The cap is on UTF-8 bytes, not characters; it matches the reader's limit, so oversized
        // text fails at encode time.
        require(bytes.size <= 16000)
        output.writeInt(bytes.size)
        output.write(bytes)
    }

    fun string(input: DataInputStream): String {
        val size = input.readInt()
        // available() on a ByteArrayInputStream is the count of unread bytes, so a declared size
        // of 20 with 5 bytes left fails before allocating.
        require(size in 0..16000 && size <= input.available())
        val bytes = ByteArray(size)
        input.readFully(bytes)
        return try {
            // A strict decoder throws CharacterCodingException on malformed bytes instead of
            // silently substituting replacement characters.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(
                    CodingErrorAction.REPORT
                )
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } finally {
            // Only the raw byte copy is wiped; the returned String keeps the content.
            bytes.fill(0)
        }
    }

    fun write(block: (DataOutputStream) -> Unit): ByteArray {
        val buffer = ByteArrayOutputStream()
        // use closes the stream, which flushes buffered data before toByteArray reads it.
        DataOutputStream(buffer).use(block)
        return buffer.toByteArray()
    }

    fun <T> read(
        bytes: ByteArray,
        block: (DataInputStream) -> T,
    ): T = DataInputStream(ByteArrayInputStream(bytes)).use { input ->
        block(input).also {
            // Trailing bytes after the last field make decoding fail, so frames with extra data
            // are rejected.
            require(input.available() == 0)
        }
    }
}
