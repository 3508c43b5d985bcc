/*
 * Serializes a history-transfer archive to a versioned binary layout and parses it back, reporting
 * every rejection as a HistoryTransferException with a code. encode runs validate first, then
 * writes the header, conversations, messages and media through a size-capped stream and ends with
 * the END marker. decode reads the same fields in the same order, bounds each length and count
 * against the remaining bytes, requires the marker with nothing after it, and then runs validate
 * on the rebuilt archive. validate covers ids, timestamps, uniqueness and message ownership, and
 * checks that the media records match the attachment descriptors found in message text. The text
 * helpers zero their temporary byte arrays once they are done with them.
 */
package com.taltavex.core.messaging

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.OutputStream

object HistoryTransferCodec {
    const val MAX_CONVERSATIONS = 1_000
    const val MAX_MESSAGES = 10_000
    const val MAX_BODY_BYTES = 64 * 1024

    private val archiveIdPattern = Regex("[0-9a-f]{32}")
    /**
     * encode writes this last, and decode accepts the input only when this value is followed by no
     * further bytes.
     */
    private const val END = 0x454E4431 // "END1"

    fun encode(archive: HistoryTransferArchive): ByteArray {
        validate(archive)
        val raw = ByteArrayOutputStream()
        val limited = object : OutputStream() {
            // Counts the bytes accepted so far across both write overloads.
            private var size = 0
            override fun write(value: Int) {
                budget(1)
                raw.write(value)
            }

            override fun write(values: ByteArray, offset: Int, length: Int) {
                budget(length)
                raw.write(values, offset, length)
            }

            // Caps the encoded archive at 16 MiB.
            private fun budget(amount: Int) {
                // Written as a subtraction so size + amount cannot overflow Int; for example, size
                // 16_777_200 with amount 20 fails because 16_777_200 > 16_777_196.
                if (amount < 0 || size > 16_777_216 - amount) {
                    fail("TRANSFER_SIZE_LIMIT")
                }
                size += amount
            }
        }
        // The field order here must match decode exactly, since the format carries no tags; use
        // closes the stream once writing is done.
        DataOutputStream(limited).use { out ->
            out.writeInt(1)
            out.text(archive.archiveId, 32)
            out.text(archive.source.endpointUrl, 2048)
            out.text(archive.source.accountId, 512)
            out.writeInt(archive.source.sourceDeviceId)
            out.writeLong(archive.createdAtEpochMillis)
            out.writeInt(archive.conversations.size)
            archive.conversations.forEach {
                out.text(it.id, 512)
                out.text(it.peerAccountId, 512)
                out.text(it.peerDisplayName, 1024)
                out.writeLong(it.createdAtEpochMillis)
                out.writeLong(it.updatedAtEpochMillis)
            }
            out.writeInt(archive.messages.size)
            archive.messages.forEach {
                out.text(it.id, 512)
                out.text(it.conversationId, 512)
                out.text(it.senderAccountId, 512)
                // A missing sender device is written as 0, and decode turns 0 back into null.
                out.writeInt(it.senderDeviceId ?: 0)
                // Enum constants are stored by name and read back with valueOf, so a stored name
                // must match an existing constant.
                out.text(it.direction.name, 32)
                out.text(it.type.name, 32)
                out.text(it.text, MAX_BODY_BYTES)
                out.writeLong(it.createdAtEpochMillis)
                out.writeLong(it.updatedAtEpochMillis)
            }
            out.writeInt(archive.media.size)
            archive.media.forEach { descriptor ->
                out.text(descriptor.fileId, 32)
                out.text(descriptor.availability.name, 32)
                // chunks() is called once here, and its result supplies both the count and the
                // length-prefixed chunk bytes.
                val chunks = descriptor.chunks()
                out.writeInt(chunks.size)
                chunks.forEach { chunk ->
                    out.writeInt(chunk.size)
                    out.write(chunk)
                }
            }
            out.writeInt(END)
        }
        return raw.toByteArray()
    }

    /**
     * Errors other than HistoryTransferException, such as EOFException or valueOf's
     * IllegalArgumentException, are mapped to TRANSFER_FORMAT_INVALID.
     */
    fun decode(bytes: ByteArray): HistoryTransferArchive = try {
        // Applies the same 16 MiB ceiling as encode, and empty input is rejected.
        if (bytes.size !in 1..16_777_216) fail("TRANSFER_SIZE_LIMIT")
        DataInputStream(ByteArrayInputStream(bytes)).use { input ->
            if (input.readInt() != 1) fail("TRANSFER_FORMAT_UNSUPPORTED")
            val archiveId = input.text(32)
            val endpointUrl = input.text(2048)
            val accountId = input.text(512)
            val source = HistoryTransferScope(
                endpointUrl = endpointUrl,
                accountId = accountId,
                sourceDeviceId = input.readInt(),
            )
            // The scope must keep the endpoint and account exactly as stored.
            if (source.endpointUrl != endpointUrl || source.accountId != accountId) {
                fail("TRANSFER_SCOPE_INVALID")
            }
            val archive = HistoryTransferArchive(
                archiveId = archiveId,
                source = source,
                createdAtEpochMillis = input.readLong(),
                conversations = (0 until input.count(MAX_CONVERSATIONS)).map {
                    HistoryTransferConversation(
                        id = input.text(512),
                        peerAccountId = input.text(512),
                        peerDisplayName = input.text(1024),
                        createdAtEpochMillis = input.readLong(),
                        updatedAtEpochMillis = input.readLong(),
                    )
                },
                messages = (0 until input.count(MAX_MESSAGES)).map {
                    // Negative device ids fail, 0 becomes null, and a value such as 5 stays 5.
                    HistoryTransferMessage(
                        id = input.text(512),
                        conversationId = input.text(512),
                        senderAccountId = input.text(512),
                        // 0 stands for "no sender device".
                        senderDeviceId = (input.readInt().takeIf { value -> value >= 0 } ?: fail())
                            .takeIf { value -> value != 0 },
                        direction = ChatMessageDirection.valueOf(input.text(32)),
                        type = ChatMessageType.valueOf(input.text(32)),
                        text = input.text(MAX_BODY_BYTES),
                        createdAtEpochMillis = input.readLong(),
                        updatedAtEpochMillis = input.readLong(),
                    )
                },
                media = (0 until input.count(MAX_MESSAGES)).map {
                    val fileId = input.text(32)
                    val availability = HistoryTransferMediaAvailability.valueOf(input.text(32))
                    // A media record holds at most 256 chunks, and each length is also checked
                    // against the remaining input before the array is allocated.
                    val chunks = (0 until input.count(256)).map { _ ->
                        val length = input.readInt()
                        if (
                            length !in 29..262_172 ||
                            length > input.available()
                        ) fail()
                        ByteArray(length).also(input::readFully)
                    }
                    HistoryTransferMedia(fileId, availability, chunks)
                },
            )
            // The end marker must come next, and no trailing bytes may remain.
            if (input.readInt() != END || input.available() != 0) fail()
            // The decoded archive passes the same semantic rules that encode enforces.
            validate(archive)
            archive
        }
    } catch (exception: HistoryTransferException) {
        // Rethrown unchanged so the specific code is kept rather than collapsed by the generic
        // catch below.
        throw exception
    } catch (ignored: Exception) {
        fail()
    }

    fun validate(archive: HistoryTransferArchive) {
        if (
            !archiveIdPattern.matches(archive.archiveId) ||
            archive.createdAtEpochMillis <= 0L ||
            archive.conversations.size > MAX_CONVERSATIONS ||
            archive.messages.size > MAX_MESSAGES
        ) fail()
        // associateBy keeps one entry per id, so a size mismatch reveals duplicate ids; the second
        // check allows only one conversation per peer account.
        val conversations = archive.conversations.associateBy { it.id }
        if (
            conversations.size != archive.conversations.size ||
            archive.conversations.map { it.peerAccountId }.toSet().size != conversations.size
        ) fail("TRANSFER_DUPLICATE_RECORD")
        archive.conversations.forEach { conversation ->
            conversation.id.requireText(512)
            conversation.peerAccountId.requireText(512)
            conversation.peerDisplayName.requireText(1024)
            if (conversation.createdAtEpochMillis <= 0L || conversation.updatedAtEpochMillis <= 0L) fail()
        }
        if (archive.messages.map { it.id }.toSet().size != archive.messages.size) {
            fail("TRANSFER_DUPLICATE_RECORD")
        }
        // Maps each fileId to the descriptor parsed from message text; several messages may share
        // a fileId only when their descriptors encode identically.
        val descriptors = LinkedHashMap<String, SecureAttachment>()
        archive.messages.forEach { message ->
            if (message.type == ChatMessageType.EPHEMERAL) fail("TRANSFER_EPHEMERAL_FORBIDDEN")
            message.id.requireText(512)
            message.senderAccountId.requireText(512)
            message.text.requireText(MAX_BODY_BYTES, allowBlank = true)
            val conversation = conversations[message.conversationId] ?: fail()
            // A message must have SECURITY_EVENT as both its direction and its type, or as
            // neither.
            if (
                message.createdAtEpochMillis <= 0L ||
                message.updatedAtEpochMillis <= 0L ||
                (message.senderDeviceId != null && message.senderDeviceId <= 0) ||
                (message.direction == ChatMessageDirection.SECURITY_EVENT) !=
                (message.type == ChatMessageType.SECURITY_EVENT)
            ) fail()
            // An incoming message must come from the conversation's peer and carry a device id;
            // any other direction must come from the source account.
            if (message.direction == ChatMessageDirection.INCOMING) {
                if (
                    message.senderAccountId != conversation.peerAccountId ||
                    message.senderDeviceId == null
                ) fail("TRANSFER_MESSAGE_OWNER_INVALID")
            } else if (message.senderAccountId != archive.source.accountId) {
                fail("TRANSFER_MESSAGE_OWNER_INVALID")
            }
            if (message.text.startsWith("raven-media-v1:")) {
                val attachment = SecureAttachment.parse(message.text)
                    ?: fail("TRANSFER_MEDIA_INVALID")
                val previous = descriptors.putIfAbsent(attachment.fileId, attachment)
                if (previous != null && previous.encodeForE2ee() != attachment.encodeForE2ee()) {
                    fail("TRANSFER_MEDIA_INVALID")
                }
            }
        }
        // Media records and referenced descriptors must match one-to-one by fileId.
        if (
            archive.media.size != descriptors.size ||
            archive.media.map { it.fileId }.toSet() != descriptors.keys
        ) fail("TRANSFER_MEDIA_INVALID")
        archive.media.forEach { media ->
            val descriptor = descriptors[media.fileId] ?: fail("TRANSFER_MEDIA_INVALID")
            // Media that is not included must carry no chunks.
            if (media.availability != HistoryTransferMediaAvailability.INCLUDED) {
                if (media.chunks().isNotEmpty()) fail("TRANSFER_MEDIA_INVALID")
                return@forEach
            }
            // An included media record must carry exactly as many chunks as its descriptor
            // declares.
            if (media.chunks().size != descriptor.chunkCount) fail("TRANSFER_MEDIA_INVALID")
            // Every included chunk must decrypt with its descriptor; the plaintext is wiped right away.
            try {
                media.chunks().forEachIndexed { index, chunk ->
                    descriptor.decrypt(index, chunk).fill(0)
                }
            } catch (ignored: Exception) {
                fail("TRANSFER_MEDIA_INVALID")
            }
        }
    }

    /**
     * Requires valid UTF-8 of 1..maximum bytes; allowBlank lets whitespace-only text pass, but an
     * empty string still fails because its byte length is 0.
     */
    private fun String.requireText(maximum: Int, allowBlank: Boolean = false) {
        val bytes = try {
            encodeToByteArray(throwOnInvalidSequence = true)
        } catch (ignored: Exception) {
            fail()
        }
        try {
            if (bytes.size !in 1..maximum || (!allowBlank && isBlank())) fail()
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * Writes a big-endian Int byte length followed by the UTF-8 bytes; invalid sequences throw
     * while encoding.
     */
    private fun DataOutputStream.text(value: String, maximum: Int) {
        val bytes = value.encodeToByteArray(throwOnInvalidSequence = true)
        try {
            if (bytes.size !in 1..maximum) fail()
            writeInt(bytes.size)
            write(bytes)
        } finally {
            bytes.fill(0)
        }
    }

    private fun DataInputStream.text(maximum: Int): String {
        val length = readInt()
        // Checking the length against available() stops a forged length from allocating more than
        // the input holds.
        if (length !in 1..maximum || length > available()) fail()
        return ByteArray(length).also(::readFully).let {
            try {
                it.decodeToString(throwOnInvalidSequence = true)
            } finally {
                it.fill(0)
            }
        }
    }

    private fun DataInputStream.count(maximum: Int): Int {
        val value = readInt()
        // Every counted item takes at least 4 bytes, so 40 remaining bytes allow a count of at
        // most 10.
        if (value !in 0..maximum || value > available() / 4) fail()
        return value
    }

    /**
     * When no code is given, the failure is reported as TRANSFER_FORMAT_INVALID.
     */
    private fun fail(code: String = "TRANSFER_FORMAT_INVALID"): Nothing {
        throw HistoryTransferException(code)
    }
}
