/*
 * Serializes an ephemeral message frame to a fixed byte layout and parses it back, checking the
 * parsed fields against the outer encrypted envelope. Every variable-length field goes through the
 * length-prefixed writeBytes/readBytes pair, with strings as strict UTF-8 and addresses as text
 * plus a device int, so encode and decode must handle fields in the same order. Temporary buffers
 * holding text, body or secret bytes are zero-filled after use. Decode reports any malformed input
 * as an EphemeralFrameException code.
 */
package com.taltavex.core.protocol

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

object EphemeralMessageFrameCodec {
    // Frame header: 0xFF, "RVEPH2", 0
    private val MAGIC = byteArrayOf(0xFF.toByte(), 'R'.code.toByte(), 'V'.code.toByte(), 'E'.code.toByte(), 'P'.code.toByte(), 'H'.code.toByte(), '2'.code.toByte(), 0)

    fun hasInnerV2Magic(bytes: ByteArray): Boolean =
        bytes.size >= MAGIC.size && MAGIC.indices.all { bytes[it] == MAGIC[it] }

    fun encode(frame: EphemeralMessageFrame): ByteArray = write { output ->
        output.write(MAGIC)
        output.writeInt(1)
        text(output, frame.messageId, 36)
        address(output, frame.sender)
        address(output, frame.recipient)
        output.writeInt(frame.recipientDeviceIds.size)
        frame.recipientDeviceIds.forEach(output::writeInt)
        writePolicy(output, frame.policy)
        // The body kind travels as its enum ordinal, so reordering the EphemeralBodyKind entries
        // changes what existing frames mean.
        output.writeInt(frame.bodyKind.ordinal)
        frame.useBody { writeBytes(output, it, 1, RavenEphemeralProtocol.MAX_BODY_BYTES) }
    }

    fun decode(bytes: ByteArray, envelope: EncryptedDeviceEnvelope): EphemeralMessageFrame {
        if (envelope.protocolVersion != "RAVEN_SIGNAL_PQXDH_V2") fail("EPHEMERAL_OUTER_VERSION_MISMATCH")
        // Size is checked before parsing, so empty or oversized input is reported as
        // EPHEMERAL_FRAME_SIZE rather than EPHEMERAL_FRAME_INVALID.
        if (bytes.size !in 1..RavenEphemeralProtocol.MAX_FRAME_BYTES) fail("EPHEMERAL_FRAME_SIZE")
        try {
            DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                val magic = ByteArray(MAGIC.size).also(input::readFully)
                require(magic.contentEquals(MAGIC) && input.readInt() == 1)
                val messageId = text(input, 36)
                val sender = address(input)
                val recipient = address(input)
                // The frame's id, sender and recipient must equal the envelope's; a mismatch ends
                // as EPHEMERAL_FRAME_INVALID through the generic catch below.
                require(messageId == envelope.messageId && sender == envelope.sender && recipient == envelope.recipient)
                val deviceCount = input.readInt()
                require(deviceCount in 1..256)
                val recipientDeviceIds = ArrayList<Int>(deviceCount)
                repeat(deviceCount) { recipientDeviceIds += input.readInt() }
                val policy = readPolicy(input)
                // From here on the policy may own a one-view secret, so it is closed on both the
                // success and the failure paths.
                try {
                    require(policy.sentAtEpochMillis == envelope.createdAtEpochMillis)
                    val bodyKind = input.readInt()
                    require(bodyKind in EphemeralBodyKind.entries.indices)
                    val body = readBytes(input, 1, RavenEphemeralProtocol.MAX_BODY_BYTES)
                    val frame = try {
                        // Trailing bytes after the body make the whole frame invalid.
                        require(input.available() == 0)
                        EphemeralMessageFrame(messageId, sender, recipient, recipientDeviceIds, policy, EphemeralBodyKind.entries[bodyKind], body)
                    } finally {
                        body.fill(0)
                    }
                    policy.oneViewRef?.close()
                    return frame
                } catch (error: Throwable) {
                    policy.oneViewRef?.close()
                    throw error
                }
            }
        } catch (error: EphemeralFrameException) {
            throw error
        } catch (_: Exception) {
            fail("EPHEMERAL_FRAME_INVALID")
        }
    }

    internal fun writePolicy(d: DataOutputStream, p: EphemeralMessagePolicy) {
        d.writeLong(p.sentAtEpochMillis)
        d.writeLong(p.expiresAtEpochMillis)
        d.writeBoolean(p.oneViewRef != null)
        p.oneViewRef?.let { r ->
            text(d, r.viewId, 36)
            // The secret is written from a temporary copy that useCopy zeroes afterwards, and
            // writeBytes demands exactly 32 bytes.
            r.useCopy { secret -> writeBytes(d, secret, 32, 32) }
        }
    }

    @Throws(IOException::class)
    internal fun readPolicy(d: DataInputStream): EphemeralMessagePolicy {
        val sentAt = d.readLong()
        val expiresAt = d.readLong()
        // The flag byte must be exactly 0 or 1; the else branch fails through require(false), and
        // its trailing false only satisfies the type checker.
        val hasView = when (d.readUnsignedByte()) {
            0 -> false
            1 -> true
            else -> {
                require(false)
                false
            }
        }
        val reference = if (hasView) {
            val viewId = text(d, 36)
            val secret = readBytes(d, 32, 32)
            try {
                EphemeralOneViewReference(viewId, secret)
            } finally {
                secret.fill(0)
            }
        } else {
            null
        }
        // If the policy constructor rejects the timestamps, the reference already built is closed
        // so that its secret copy is wiped.
        return try {
            EphemeralMessagePolicy(sentAt, expiresAt, reference)
        } catch (error: Throwable) {
            reference?.close()
            throw error
        }
    }

    @Throws(IOException::class)
    internal fun address(d: DataOutputStream, a: MessagingDeviceAddress) {
        text(d, a.accountId.value, 512)
        d.writeInt(a.deviceId)
    }

    @Throws(IOException::class)
    internal fun address(d: DataInputStream): MessagingDeviceAddress =
        MessagingDeviceAddress(MessagingAccountId(text(d, 512)), d.readInt())

    internal fun text(d: DataOutputStream, s: String, max: Int) {
        // Strict encoding throws on unpaired surrogates instead of substituting replacement bytes;
        // for example, "abc" with max 36 is written as a 4-byte length of 3 followed by 3 bytes.
        val bytes = s.encodeToByteArray(throwOnInvalidSequence = true)
        try { writeBytes(d, bytes, 1, max) } finally { bytes.fill(0) }
    }

    @Throws(IOException::class)
    internal fun text(d: DataInputStream, max: Int): String {
        val bytes = readBytes(d, 1, max)
        return try { bytes.decodeToString(throwOnInvalidSequence = true) } finally { bytes.fill(0) }
    }

    internal fun writeBytes(d: DataOutputStream, b: ByteArray, min: Int, max: Int) {
        require(b.size in min..max)
        d.writeInt(b.size)
        d.write(b)
    }

    @Throws(IOException::class)
    internal fun readBytes(d: DataInputStream, min: Int, max: Int): ByteArray {
        val length = d.readInt()
        // Checking the length against available() stops a large declared length, such as 2^31-1,
        // from allocating a huge array before readFully would fail.
        require(length in min..max && length <= d.available())
        return ByteArray(length).also(d::readFully)
    }

    internal fun write(block: (DataOutputStream) -> Unit): ByteArray {
        val output = object : ByteArrayOutputStream() {
            fun wipe() { buf.fill(0); reset() }
        }
        return try {
            DataOutputStream(output).use(block)
            // toByteArray returns a copy, so the caller's result survives the wipe in finally.
            val bytes = output.toByteArray()
            require(bytes.size <= RavenEphemeralProtocol.MAX_FRAME_BYTES)
            bytes
        } finally {
            output.wipe()
        }
    }

    private fun fail(code: String): Nothing = throw EphemeralFrameException(code)
}
