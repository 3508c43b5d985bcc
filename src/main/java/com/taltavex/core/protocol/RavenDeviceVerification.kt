/*
 * Derives a safety number and a QR payload from two devices' addresses and identity public keys,
 * and parses such a QR payload back with strict checks. In calculate, each key becomes a SHA-256
 * fingerprint, the two parties are sorted into a fixed order, and a length-prefixed transcript of
 * them is hashed with SHA-512. The first 48 bytes of that digest become the displayed digits, and
 * the QR string carries the parties and the full digest. parseQrPayload accepts only the exact
 * bytes that encodeQrPayload would produce, then recomputes the digest and compares it. Temporary
 * byte arrays are zeroed in finally blocks on both success and failure.
 */
package com.taltavex.core.protocol

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64

object RavenDeviceVerification {
    const val PROTOCOL = "RAVEN_DEVICE_VERIFICATION_V1"
    const val QR_PREFIX = "ravenverify:v1:"

    private const val QR_FORMAT_VERSION = 1
    private const val IDENTITY_FINGERPRINT_BYTES = 32
    private const val SAFETY_DIGEST_BYTES = 64
    private const val MAX_ACCOUNT_UTF8_BYTES = 512
    private const val MAX_IDENTITY_KEY_BYTES = 1024
    private const val MIN_IDENTITY_KEY_BYTES = 16
    private const val MAX_QR_PAYLOAD_CHARS = 8 * 1024
    private const val MAX_QR_BINARY_BYTES = 4 * 1024
    private const val MAX_LENGTH_PREFIXED_BYTES = 1024
    private const val DISPLAY_GROUPS = 12
    private const val DISPLAY_GROUP_DIGITS = 5
    private const val DISPLAY_GROUP_MODULUS = 100_000L
    private const val HEX = "0123456789abcdef"

    fun calculate(
        localAddress: MessagingDeviceAddress,
        localIdentityPublicKey: ByteArray,
        remoteAddress: MessagingDeviceAddress,
        remoteIdentityPublicKey: ByteArray,
    ): DeviceSafetyNumber {
        require(localAddress != remoteAddress) { "Cannot verify a device against itself" }
        val local = party(localAddress, localIdentityPublicKey)
        val remote = party(remoteAddress, remoteIdentityPublicKey)
        // Sorting means both devices build the same transcript whichever side is local, so both
        // show the same number.
        val canonical = canonicalParties(local, remote)
        val digest = calculateDigest(canonical)
        return try {
            DeviceSafetyNumber.create(
                displayNumber(digest),
                encodeQrPayload(canonical, digest),
                canonical,
                digest,
            )
        } finally {
            // This runs whether create returns or throws, so the digest buffer is wiped on every
            // path out.
            digest.fill(0)
        }
    }

    internal fun parseQrPayload(payload: String): ParsedDeviceVerificationPayload {
        require(payload.startsWith(QR_PREFIX)) { "Unsupported verification QR prefix" }
        // The limit of 8192 characters includes the prefix and is checked before any decoding
        // work.
        require(payload.length <= MAX_QR_PAYLOAD_CHARS) { "Verification QR payload is too large" }
        val encoded = payload.substring(QR_PREFIX.length)
        require(encoded.isNotEmpty()) { "Verification QR payload is empty" }
        // Padding is refused because the canonical form checked below is the unpadded encoding.
        require('=' !in encoded) { "Verification QR must use unpadded base64url" }

        val decoded = try {
            Base64.getUrlDecoder().decode(encoded)
        } catch (error: IllegalArgumentException) {
            throw IllegalArgumentException("Invalid verification QR encoding", error)
        }
        // Allows 1 to 4096 bytes, the same cap that encodeQrPayload enforces when it builds the
        // payload.
        require(decoded.size in 1..MAX_QR_BINARY_BYTES) {
            "Invalid verification QR payload size"
        }
        // Re-encoding must give back the input exactly, so each byte sequence has only one
        // accepted string form.
        require(Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) == encoded) {
            "Verification QR encoding is not canonical"
        }
        try {
            return DataInputStream(ByteArrayInputStream(decoded)).use { input ->
                require(input.readInt() == QR_FORMAT_VERSION) { "Unsupported verification QR format" }
                // The party count must be 2, matching what calculateDigest requires.
                require(input.readInt() == 2) { "Verification QR must contain exactly two parties" }
                val first = readParty(input)
                val second = readParty(input)
                val canonical = canonicalParties(first, second)
                // Parties must already be sorted, so a pair swapped in the payload is rejected
                // rather than reordered.
                require(canonical[0] == first && canonical[1] == second) {
                    "Verification QR parties are not in canonical order"
                }
                val suppliedDigest = readBytes(input, SAFETY_DIGEST_BYTES, SAFETY_DIGEST_BYTES)
                // On a ByteArrayInputStream, zero available bytes means the whole buffer was
                // consumed.
                require(input.available() == 0) { "Trailing verification QR bytes" }
                val expectedDigest = calculateDigest(canonical)
                try {
                    // MessageDigest.isEqual compares in time that does not depend on where the
                    // arrays first differ.
                    require(MessageDigest.isEqual(suppliedDigest, expectedDigest)) {
                        "Verification QR digest mismatch"
                    }
                    ParsedDeviceVerificationPayload(canonical, suppliedDigest.copyOf())
                } finally {
                    expectedDigest.fill(0)
                }
            }
        } finally {
            // The decoded buffer is zeroed whether parsing succeeds or fails.
            decoded.fill(0)
        }
    }

    private fun party(
        address: MessagingDeviceAddress,
        identityPublicKey: ByteArray,
    ): DeviceVerificationParty {
        // Keys must be 16 to 1024 bytes long; the key itself is not stored, only its hash.
        require(identityPublicKey.size in MIN_IDENTITY_KEY_BYTES..MAX_IDENTITY_KEY_BYTES) {
            "Invalid public identity key size"
        }
        // The 32-byte SHA-256 result is kept as 64 lowercase hex characters.
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(identityPublicKey)
        return try {
            DeviceVerificationParty(
                accountId = address.accountId.value,
                deviceId = address.deviceId,
                identityFingerprintSha256 = fingerprint.toLowerHex(),
            )
        } finally {
            fingerprint.fill(0)
        }
    }

    /**
     * The transcript is a length-prefixed protocol name, the party count, then for each party a
     * length-prefixed UTF-8 account id, a 4-byte device id and a length-prefixed fingerprint.
     * Length prefixes keep field boundaries unambiguous, so ids "ab" then "c" cannot hash the same
     * as "a" then "bc". SHA-512 gives the 64 bytes that SAFETY_DIGEST_BYTES expects.
     */
    private fun calculateDigest(parties: List<DeviceVerificationParty>): ByteArray {
        require(parties.size == 2) { "Verification transcript requires exactly two parties" }
        val output = ByteArrayOutputStream()
        val data = DataOutputStream(output)
        data.use {
            writeBytes(data, PROTOCOL.toByteArray(StandardCharsets.UTF_8))
            data.writeInt(parties.size)
            parties.forEach { party: DeviceVerificationParty ->
                writeString(data, party.accountId)
                data.writeInt(party.deviceId)
                writeBytes(data, party.identityFingerprintSha256.hexToBytes())
            }
        }
        val transcript = output.toByteArray()
        return try {
            MessageDigest.getInstance("SHA-512").digest(transcript)
        } finally {
            transcript.fill(0)
        }
    }

    private fun canonicalParties(
        first: DeviceVerificationParty,
        second: DeviceVerificationParty,
    ): List<DeviceVerificationParty> {
        // A repeated address is rejected even when the keys differ.
        require(
            first.accountId != second.accountId ||
                first.deviceId != second.deviceId,
        ) { "Verification parties must have distinct RAVEN device addresses" }
        // Because the check above rules out equal account and device pairs, the fingerprint
        // comparison never decides the order.
        return listOf(first, second).sortedWith(
            compareBy<DeviceVerificationParty> { it.accountId }
                .thenBy { it.deviceId }
                .thenBy { it.identityFingerprintSha256 },
        )
    }

    private fun displayNumber(digest: ByteArray): String {
        // Twelve groups of 4 bytes use 48 of the 64 digest bytes; the last 16 bytes are not shown.
        require(digest.size >= DISPLAY_GROUPS * 4) { "Safety digest is too short" }
        return (0 until DISPLAY_GROUPS).joinToString(" ") { group ->
            val offset = group * 4
            // Each group reads 4 bytes as an unsigned big-endian number and keeps the value modulo
            // 100000. For example, bytes 00 00 30 39 give 12345, shown as "12345", and bytes 00 01
            // 86 A0 give 100000, shown as "00000".
            val raw =
                digest.slice(offset until offset + 4).fold(0L) { value, byte ->
                    (value shl 8) or (byte.toLong() and 0xffL)
                } % DISPLAY_GROUP_MODULUS
            raw.toString().padStart(DISPLAY_GROUP_DIGITS, '0')
        }
    }

    private fun encodeQrPayload(
        parties: List<DeviceVerificationParty>,
        digest: ByteArray,
    ): String {
        val output = ByteArrayOutputStream()
        // The layout is version, party count, each party, and the length-prefixed digest, which is
        // what parseQrPayload reads back in that order.
        DataOutputStream(output).use { data ->
            data.writeInt(QR_FORMAT_VERSION)
            data.writeInt(parties.size)
            parties.forEach { party -> writeParty(data, party) }
            writeBytes(data, digest)
        }
        val binary = output.toByteArray()
        // The size is checked before encoding, so nothing is returned that the parser would reject
        // as too large.
        require(binary.size <= MAX_QR_BINARY_BYTES) { "Verification QR payload is too large" }
        return try {
            QR_PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(binary)
        } finally {
            binary.fill(0)
        }
    }

    private fun writeParty(
        output: DataOutputStream,
        party: DeviceVerificationParty,
    ) {
        writeString(output, party.accountId)
        output.writeInt(party.deviceId)
        writeBytes(output, party.identityFingerprintSha256.hexToBytes())
    }

    private fun readParty(input: DataInputStream): DeviceVerificationParty {
        val accountId = readString(input)
        val deviceId = input.readInt()
        val fingerprint =
            readBytes(
                input = input,
                minBytes = IDENTITY_FINGERPRINT_BYTES,
                maxBytes = IDENTITY_FINGERPRINT_BYTES,
            )
        return try {
            DeviceVerificationParty(
                accountId = accountId,
                deviceId = deviceId,
                identityFingerprintSha256 = fingerprint.toLowerHex(),
            )
        } finally {
            fingerprint.fill(0)
        }
    }

    private fun writeString(
        output: DataOutputStream,
        value: String,
    ) {
        val bytes = value.toByteArray(StandardCharsets.UTF_8)
        // The account id must encode to 1 to 512 UTF-8 bytes, the same range that readString
        // accepts.
        require(bytes.isNotEmpty() && bytes.size <= MAX_ACCOUNT_UTF8_BYTES) {
            "Invalid verification string size"
        }
        try {
            writeBytes(output, bytes)
        } finally {
            bytes.fill(0)
        }
    }

    private fun readString(input: DataInputStream): String {
        val bytes = readBytes(input, 1, MAX_ACCOUNT_UTF8_BYTES)
        return try {
            val value = String(bytes, StandardCharsets.UTF_8)
            // Invalid UTF-8 decodes to replacement characters, which re-encode differently, so
            // malformed input fails this comparison.
            val reencoded = value.toByteArray(StandardCharsets.UTF_8)
            require(reencoded.contentEquals(bytes)) {
                "Verification account id is not canonical UTF-8"
            }
            // Besides the 512-byte cap, a parsed id must be non-blank and at most 128 UTF-16
            // characters long.
            require(value.isNotBlank() && value.length <= 128) {
                "Invalid verification account id"
            }
            value
        } finally {
            bytes.fill(0)
        }
    }

    private fun writeBytes(
        output: DataOutputStream,
        value: ByteArray,
    ) {
        require(value.size <= MAX_LENGTH_PREFIXED_BYTES) {
            "Verification binary field is too large"
        }
        // The length is written as a big-endian 4-byte int before the bytes, which readBytes
        // expects.
        output.writeInt(value.size)
        output.write(value)
    }

    private fun readBytes(
        input: DataInputStream,
        minBytes: Int,
        maxBytes: Int,
    ): ByteArray {
        val size = input.readInt()
        // The size is checked before allocation, so negative or oversized lengths fail before any
        // array is created; readFully throws EOFException if fewer bytes remain.
        require(size in minBytes..maxBytes) { "Invalid verification binary field size" }
        return ByteArray(size).also(input::readFully)
    }

    /**
     * Each byte becomes two characters, high nibble first; for example 0xA5 gives "a5".
     */
    private fun ByteArray.toLowerHex(): String =
        buildString(size * 2) {
            this@toLowerHex.forEach { byte ->
                val value = byte.toInt() and 0xff
                append(HEX[value ushr 4])
                append(HEX[value and 0x0f])
            }
        }

    /**
     * Reverses toLowerHex after requireFingerprint runs: each pair of hex digits becomes one byte,
     * so "a5" gives 0xA5.
     */
    private fun String.hexToBytes(): ByteArray {
        requireFingerprint(this)
        return ByteArray(length / 2) { index ->
            val high = Character.digit(this[index * 2], 16)
            val low = Character.digit(this[index * 2 + 1], 16)
            ((high shl 4) or low).toByte()
        }
    }
}
