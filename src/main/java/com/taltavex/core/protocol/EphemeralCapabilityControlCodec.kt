/*
 * Turns an EphemeralCapabilityControl into a text payload and back. The control is written as a
 * binary frame through EphemeralMessageFrameCodec, Base64url-encoded without padding and placed
 * after a reserved prefix, with the whole payload limited to MAX_CONTROL_BYTES. Callers can use
 * isReserved to recognise such payloads, and decode requires that prefix too. Decoding accepts
 * only one exact form: printable ASCII, canonical Base64, the current version, a valid kind index
 * and no trailing bytes. Intermediate byte buffers are zeroed in finally blocks.
 */
package com.taltavex.core.protocol

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.util.Base64

internal object EphemeralCapabilityControlCodec {
    private const val RESERVED_PREFIX: String = "RAVEN_EPHEMERAL_CONTROL_V1:"
    private const val MAX_CONTROL_BYTES: Int = 4096

    /**
     * Compares the prefix byte by byte, so an array shorter than the prefix, including an empty
     * one, returns false.
     */
    fun isReserved(bytes: ByteArray): Boolean {
        val prefix = RESERVED_PREFIX.encodeToByteArray()
        return bytes.size >= prefix.size && prefix.indices.all { index -> bytes[index] == prefix[index] }
    }

    /**
     * The fields are written in the same order that decode reads them. The int after the version
     * is the kind's ordinal, so reordering the enum changes what existing payloads mean.
     */
    fun encode(value: EphemeralCapabilityControl): ByteArray {
        val binding = value.binding
        val binary = EphemeralMessageFrameCodec.write { stream ->
            stream.writeInt(Version)
            stream.writeInt(value.kind.ordinal)
            EphemeralMessageFrameCodec.text(stream, binding.probeId, 36)
            EphemeralMessageFrameCodec.text(stream, binding.messageId, 36)
            EphemeralMessageFrameCodec.address(stream, binding.sender)
            EphemeralMessageFrameCodec.address(stream, binding.recipient)
            EphemeralMessageFrameCodec.text(stream, binding.senderIdentitySha256, 64)
            EphemeralMessageFrameCodec.text(stream, binding.recipientIdentitySha256, 64)
            EphemeralMessageFrameCodec.text(stream, binding.directoryRevision, 32)
            stream.writeInt(binding.requiredFeatures)
            stream.writeLong(binding.requestedTtlMillis)
            stream.writeLong(binding.issuedAtEpochMillis)
            stream.writeLong(binding.notAfterEpochMillis)
            // Each digest and the nonce are written with 32 as both bounds, which matches the
            // readBytes calls in decode.
            binding.writeDigestsAndNonce { EphemeralMessageFrameCodec.writeBytes(stream, it, 32, 32) }
        }
        return try {
            val encoded = (RESERVED_PREFIX + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(binary)).encodeToByteArray()
            // The limit applies after Base64 and the 27-character prefix. That leaves 4069
            // characters, or about 3051 bytes of binary frame.
            require(encoded.size <= MAX_CONTROL_BYTES)
            encoded
        } finally {
            // Zeroed even when the size check throws.
            binary.fill(0)
        }
    }

    fun decode(bytes: ByteArray): EphemeralCapabilityControl {
        // The size is checked before any text decoding, so oversized input is rejected cheaply.
        require(bytes.size in 1..MAX_CONTROL_BYTES && isReserved(bytes))
        val text = bytes.decodeToString(throwOnInvalidSequence = true)
        // Rejects whitespace, control characters and non-ASCII. The prefix and the Base64url
        // alphabet both fall inside this range.
        require(text.all { it.code in 0x21..0x7e })
        val encoded = text.removePrefix(RESERVED_PREFIX)
        val raw = Base64.getUrlDecoder().decode(encoded)
        try {
            // Only the canonical unpadded encoding is accepted.
            require(Base64.getUrlEncoder().withoutPadding().encodeToString(raw) == encoded)
            return DataInputStream(ByteArrayInputStream(raw)).use { stream ->
                require(stream.readInt() == Version)
                val kindIndex = stream.readInt()
                // The index is checked against the range before entries is indexed, so an unknown
                // kind fails the require.
                require(kindIndex in EphemeralCapabilityControlKind.entries.indices)
                val probeId = EphemeralMessageFrameCodec.text(stream, 36)
                val messageId = EphemeralMessageFrameCodec.text(stream, 36)
                val sender = EphemeralMessageFrameCodec.address(stream)
                val recipient = EphemeralMessageFrameCodec.address(stream)
                val senderIdentity = EphemeralMessageFrameCodec.text(stream, 64)
                val recipientIdentity = EphemeralMessageFrameCodec.text(stream, 64)
                val revision = EphemeralMessageFrameCodec.text(stream, 32)
                val features = stream.readInt()
                val ttl = stream.readLong()
                val issuedAt = stream.readLong()
                val notAfter = stream.readLong()
                val snapshot = EphemeralMessageFrameCodec.readBytes(stream, 32, 32)
                val policy = EphemeralMessageFrameCodec.readBytes(stream, 32, 32)
                val nonce = EphemeralMessageFrameCodec.readBytes(stream, 32, 32)
                try {
                    // The frame must be fully used; any trailing bytes after the nonce are
                    // rejected.
                    require(stream.available() == 0)
                    EphemeralCapabilityControl(
                        kind = EphemeralCapabilityControlKind.entries[kindIndex],
                        binding = EphemeralCapabilityBinding(
                            probeId, messageId, sender, recipient,
                            senderIdentity, recipientIdentity, revision,
                            features, ttl, issuedAt, notAfter,
                            snapshot, policy, nonce
                        )
                    )
                } finally {
                    // These arrays are cleared whether or not the control was built successfully.
                    snapshot.fill(0)
                    policy.fill(0)
                    nonce.fill(0)
                }
            }
        } finally {
            raw.fill(0)
        }
    }

    /**
     * This is the first int of every frame, and decode rejects any other value.
     */
    private const val Version: Int = 1
}
