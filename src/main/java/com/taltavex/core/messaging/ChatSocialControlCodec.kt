/*
 * Turns a ChatSocialControl into bytes made of a reserved ASCII prefix followed by unpadded
 * URL-safe Base64 of a DataOutputStream payload, and parses such bytes back. The payload holds a
 * magic int, the operation id, both addresses, the timestamps, a kind byte and then the fields for
 * that kind, so decode must read in exactly the order encode writes. Decoded values go through the
 * ChatSocialControl constructor and obey the same rules. Intermediate payload copies are zeroed in
 * finally blocks.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.MessagingAccountId
import com.taltavex.core.protocol.MessagingDeviceAddress
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.Base64
import java.util.UUID

/** Versioned binary encoding of social controls behind a reserved prefix. */
object ChatSocialControlCodec {
    /**
     * The prefix is 34 ASCII bytes; isReserved tests for it and decode strips it.
     */
    private val prefix = "RAVEN_EPHEMERAL_CONTROL_V1:SOCIAL:".encodeToByteArray()

    /**
     * Compares the leading bytes one by one; an array shorter than the prefix returns false.
     */
    fun isReserved(bytes: ByteArray): Boolean =
        bytes.size >= prefix.size && prefix.indices.all { bytes[it] == prefix[it] }

    fun encode(control: ChatSocialControl): ByteArray {
        val payload = ByteArrayOutputStream()
        DataOutputStream(payload).use { out ->
            out.writeInt(0x52534331)
            out.writeUTF(control.operationId.toString())
            writeAddress(out, control.sender)
            writeAddress(out, control.recipient)
            out.writeLong(control.issuedAt)
            out.writeLong(control.expiresAt)
            // The enum ordinal is the wire tag, so reordering ChatSocialControlKind would misread
            // bytes that are already encoded.
            out.writeByte(control.kind.ordinal)
            when (control.kind) {
                ChatSocialControlKind.REPLY -> {
                    out.writeUTF(checkNotNull(control.messageId))
                    val reply = checkNotNull(control.reply)
                    out.writeUTF(reply.messageId)
                    out.writeUTF(reply.authorAccountId)
                }
                ChatSocialControlKind.REACTION -> {
                    out.writeUTF(checkNotNull(control.messageId))
                    out.writeLong(control.sequence)
                    // A presence flag comes before the emoji because writeUTF cannot carry null.
                    out.writeBoolean(control.emoji != null)
                    control.emoji?.let(out::writeUTF)
                }
                ChatSocialControlKind.HELLO -> Unit
                ChatSocialControlKind.HELLO_ACK -> out.writeUTF(checkNotNull(control.probeId).toString())
            }
        }
        // The raw payload is wiped after Base64 encoding, even if encoding throws; the returned
        // array is a new concatenation.
        val secretPayload = payload.toByteArray()
        return try {
            prefix + Base64.getUrlEncoder().withoutPadding().encode(secretPayload)
        } finally { secretPayload.fill(0) }
    }

    fun decode(bytes: ByteArray): ChatSocialControl {
        // The limit includes the prefix, so at most 4,062 Base64 characters remain, which is about
        // 3,046 payload bytes.
        require(isReserved(bytes) && bytes.size <= 4096)
        val encoded = bytes.copyOfRange(prefix.size, bytes.size)
        // Only the URL-safe alphabet is accepted, which rejects '=' padding, whitespace and any
        // non-ASCII byte before decoding starts.
        require(encoded.all { it.toInt().toChar() in "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_" })
        val payload = try {
            Base64.getUrlDecoder().decode(encoded)
        } finally { encoded.fill(0) }
        // A truncated payload fails with EOFException from the reads; every failure reaches the
        // caller only after the payload is zeroed.
        return try {
            DataInputStream(ByteArrayInputStream(payload)).use { input ->
                require(input.readInt() == 0x52534331)
                val operation = uuid(input.readUTF())
                val sender = readAddress(input)
                val recipient = readAddress(input)
                val issued = input.readLong()
                val expires = input.readLong()
                // The byte is read unsigned, so any value from 4 to 255 matches no kind and fails
                // with IllegalStateException.
                val kind = enumValues<ChatSocialControlKind>().getOrNull(input.readUnsignedByte())
                    ?: error("SOCIAL_CONTROL_KIND")
                val control = when (kind) {
                    ChatSocialControlKind.REPLY -> ChatSocialControl(
                        operation, sender, recipient, issued, expires, kind,
                        messageId = input.readUTF(),
                        reply = ChatReplyReference(input.readUTF(), input.readUTF()),
                    )
                    ChatSocialControlKind.REACTION -> {
                        // messageId and sequence are read first so that the optional emoji follows
                        // them, matching the write order.
                        val id = input.readUTF(); val seq = input.readLong()
                        ChatSocialControl(operation, sender, recipient, issued, expires, kind,
                            messageId = id, sequence = seq,
                            emoji = input.readBoolean().let { if (it) input.readUTF() else null })
                    }
                    ChatSocialControlKind.HELLO -> ChatSocialControl(
                        operation, sender, recipient, issued, expires, kind,
                    )
                    ChatSocialControlKind.HELLO_ACK -> ChatSocialControl(
                        operation, sender, recipient, issued, expires, kind,
                        probeId = uuid(input.readUTF()),
                    )
                }
                // Trailing bytes after the kind fields are rejected, so no extra data can follow a
                // valid control.
                require(input.available() == 0)
                control
            }
        } finally { payload.fill(0) }
    }

    /**
     * Writes the account id and then the device id; readAddress reads them back in that order and
     * checks the account with requireSocialAccount before building the address.
     */
    internal fun writeAddress(d: DataOutputStream, value: MessagingDeviceAddress) {
        d.writeUTF(value.accountId.value)
        d.writeInt(value.deviceId)
    }

    internal fun readAddress(d: DataInputStream): MessagingDeviceAddress {
        val account = d.readUTF().also { requireSocialAccount(it) }
        return MessagingDeviceAddress(MessagingAccountId(account), d.readInt())
    }

    /** Parses a UUID and accepts only its canonical string form. */
    private fun uuid(value: String): UUID = UUID.fromString(value).also { require(it.toString() == value) }
}
