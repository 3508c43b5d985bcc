/*
 * Serializes a call signaling frame into a versioned binary form and parses it back, checking each
 * field as it is read. encode writes a fixed header (magic, version, call and signal UUIDs, sender
 * and recipient addresses, sequence and two timestamps), then a one-byte body type and that body's
 * fields. decode reads the same fields in the same order, so any change to one side must be
 * mirrored on the other. Strings are length-prefixed UTF-8 with a byte cap per field, and enum
 * values travel as their ordinal in one byte.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingAccountId
import com.taltavex.core.protocol.MessagingDeviceAddress
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.UUID

object RavenCallSignalingV1 {
    const val PROTOCOL = "RAVEN_CALL_SIGNAL_V1"
    private const val VERSION = 1
    private const val MAGIC = 0x5243_414C
    private const val TYPE_OFFER = 1
    private const val TYPE_RINGING = 2
    private const val TYPE_ANSWER = 3
    private const val TYPE_ICE = 4
    private const val TYPE_REJECT = 5
    private const val TYPE_HANGUP = 6
    private const val TYPE_MEDIA_KEY = 7

    fun encode(frame: CallSignalingFrame): ByteArray =
        ByteArrayOutputStream().also { buffer ->
            DataOutputStream(buffer).use { output ->
                output.writeInt(MAGIC)
                output.writeByte(VERSION)
                output.writeUuid(frame.callId.value)
                output.writeUuid(frame.signalId.value)
                output.writeAddress(frame.sender)
                output.writeAddress(frame.recipient)
                output.writeLong(frame.sequence)
                output.writeLong(frame.issuedAtEpochMillis)
                output.writeLong(frame.expiresAtEpochMillis)
                when (val body = frame.body) {
                    is CallSignalBody.Offer -> {
                        output.writeByte(TYPE_OFFER)
                        // Writes the ordinal, so reordering or inserting constants in the media
                        // mode enum changes how existing frames decode; writeByte keeps only the
                        // low 8 bits.
                        output.writeByte(body.mediaMode.ordinal)
                        output.writeString(body.sessionDescription, MAX_SDP_BYTES)
                    }
                    CallSignalBody.Ringing -> output.writeByte(TYPE_RINGING)
                    is CallSignalBody.Answer -> {
                        output.writeByte(TYPE_ANSWER)
                        output.writeString(body.sessionDescription, MAX_SDP_BYTES)
                    }
                    is CallSignalBody.IceCandidate -> {
                        output.writeByte(TYPE_ICE)
                        // Writes flag 1 followed by the string when sdpMid is set, or flag 0 alone
                        // when it is null; decode rejects any other flag value.
                        output.writeByte(if (body.sdpMid == null) 0 else 1)
                        body.sdpMid?.let { output.writeString(it, MAX_MID_BYTES) }
                        output.writeInt(body.sdpMLineIndex)
                        output.writeString(body.candidate, MAX_ICE_CANDIDATE_BYTES)
                    }
                    is CallSignalBody.MediaKeyAdvertisement -> {
                        output.writeByte(TYPE_MEDIA_KEY)
                        output.writeString(
                            body.ephemeralPublicKeyBase64,
                            MAX_MEDIA_PUBLIC_KEY_BASE64_BYTES,
                        )
                    }
                    is CallSignalBody.Reject -> {
                        output.writeByte(TYPE_REJECT)
                        output.writeByte(body.reason.ordinal)
                    }
                    is CallSignalBody.Hangup -> {
                        output.writeByte(TYPE_HANGUP)
                        output.writeByte(body.reason.ordinal)
                    }
                }
            }
        }.toByteArray()

    fun decode(encoded: ByteArray): CallSignalingFrame {
        // Only the total size is checked up front; a frame cut short inside a fixed-width field
        // surfaces as an EOFException from DataInputStream, not an IllegalArgumentException.
        require(encoded.isNotEmpty() && encoded.size <= MAX_FRAME_BYTES) {
            "Invalid call signaling frame size"
        }
        val input = DataInputStream(ByteArrayInputStream(encoded))
        require(input.readInt() == MAGIC) { "Invalid call signaling magic" }
        require(input.readUnsignedByte() == VERSION) { "Unsupported call signaling version" }
        val callId = CallId(input.readUuid())
        val signalId = CallSignalId(input.readUuid())
        val sender = input.readAddress()
        val recipient = input.readAddress()
        val sequence = input.readLong()
        val issuedAt = input.readLong()
        val expiresAt = input.readLong()
        // Body types are matched against the explicit TYPE_ codes, so the sealed body classes can
        // be reordered without affecting the wire format.
        val body = when (input.readUnsignedByte()) {
            TYPE_OFFER -> CallSignalBody.Offer(
                mediaMode = entry(input.readUnsignedByte(), "call media mode"),
                sessionDescription = input.readString(MAX_SDP_BYTES, "offer SDP"),
            )
            TYPE_RINGING -> CallSignalBody.Ringing
            TYPE_ANSWER -> CallSignalBody.Answer(input.readString(MAX_SDP_BYTES, "answer SDP"))
            TYPE_ICE -> CallSignalBody.IceCandidate(
                sdpMid = when (input.readUnsignedByte()) {
                    0 -> null
                    1 -> input.readString(MAX_MID_BYTES, "ICE sdpMid")
                    else -> throw IllegalArgumentException("Invalid ICE sdpMid presence flag")
                },
                sdpMLineIndex = input.readInt(),
                candidate = input.readString(MAX_ICE_CANDIDATE_BYTES, "ICE candidate"),
            )
            TYPE_MEDIA_KEY -> CallSignalBody.MediaKeyAdvertisement(
                input.readString(MAX_MEDIA_PUBLIC_KEY_BASE64_BYTES, "media ephemeral public key"),
            )
            TYPE_REJECT -> CallSignalBody.Reject(
                entry<CallRejectReason>(input.readUnsignedByte(), "call reject reason"),
            )
            TYPE_HANGUP -> CallSignalBody.Hangup(
                entry<CallHangupReason>(input.readUnsignedByte(), "call hangup reason"),
            )
            else -> throw IllegalArgumentException("Unknown call signaling body type")
        }
        // The trailing-byte check runs only after the whole body is parsed, so a frame with valid
        // fields followed by extra bytes is still rejected.
        return CallSignalingFrame(callId, signalId, sender, recipient, sequence, issuedAt, expiresAt, body)
            .also { require(input.available() == 0) { "Trailing bytes in call signaling frame" } }
    }

    private fun DataOutputStream.writeAddress(value: MessagingDeviceAddress) {
        // An address is its length-prefixed account id followed by the four-byte device id, and
        // readAddress reads them in that order.
        writeString(value.accountId.value, MAX_ACCOUNT_ID_BYTES)
        writeInt(value.deviceId)
    }

    private fun DataInputStream.readAddress(): MessagingDeviceAddress =
        MessagingDeviceAddress(
            MessagingAccountId(readString(MAX_ACCOUNT_ID_BYTES, "account id")),
            readInt(),
        )

    private fun DataOutputStream.writeUuid(value: String) {
        // UUID.fromString throws IllegalArgumentException on a malformed id, so encode fails on an
        // id that is not a UUID string.
        val uuid = UUID.fromString(value)
        writeLong(uuid.mostSignificantBits)
        writeLong(uuid.leastSignificantBits)
    }

    /**
     * The id comes back in the lowercase canonical form of UUID.toString, which can differ in
     * letter case from the string that was encoded.
     */
    private fun DataInputStream.readUuid(): String =
        UUID(readLong(), readLong()).toString()

    private fun DataOutputStream.writeString(value: String, maxBytes: Int) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        require(bytes.size <= maxBytes) { "Encoded call signaling field exceeds limit" }
        // The prefix is the UTF-8 byte count, not the character count; e.g. "é" is written with
        // length 2.
        writeInt(bytes.size)
        write(bytes)
    }

    private fun DataInputStream.readString(maxBytes: Int, field: String): String {
        val length = readInt()
        if (length < 0 || length > maxBytes) throw IllegalArgumentException("Invalid $field length")
        // Comparing against available() rejects a declared length larger than the remaining input
        // before the buffer is allocated, so a forged length cannot force a large allocation.
        if (length > available()) throw IllegalArgumentException("Truncated $field")
        val bytes = ByteArray(length)
        readFully(bytes)
        val decoded = String(bytes, Charsets.UTF_8)
        // String(bytes, UTF_8) replaces malformed sequences with U+FFFD, so if re-encoding does
        // not reproduce the exact input bytes, the field held invalid UTF-8.
        require(decoded.toByteArray(Charsets.UTF_8).contentEquals(bytes)) {
            "Invalid UTF-8 in $field"
        }
        require('\u0000' !in decoded) { "NUL is not allowed in $field" }
        return decoded
    }

    /**
     * Maps a wire ordinal to the enum constant at that index; an ordinal past the last constant
     * throws IllegalArgumentException naming the field.
     */
    private inline fun <reified T : Enum<T>> entry(ordinal: Int, field: String): T =
        enumValues<T>().getOrNull(ordinal)
            ?: throw IllegalArgumentException("Invalid $field")
}
