/*
 * Serializes pending device-link state and source-side link attempts into a versioned,
 * length-prefixed binary form, and parses it back in the same field order. Each encoder writes
 * version 1 first. Strings and byte arrays are written as an int length followed by the bytes, and
 * optional parts follow a 0/1 flag byte. Decoding throws on a wrong version, an out-of-range
 * length, malformed UTF-8, a bad flag or leftover bytes.
 */
package com.taltavex.core.network

import com.taltavex.core.identity.HardwareSecurityLevel
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest

internal object DeviceLinkStateCodec {
    const val MAX_BYTES = 192 * 1024

    /**
     * Field order here must mirror decode exactly. The proof's idempotency key, metadata and
     * challenge id are not written, because decode rebuilds them from the link's own key, metadata
     * and transcript scope.
     */
    fun encode(value: PendingDeviceLink): ByteArray = write { stream ->
        stream.writeInt(1)
        stream.string(value.transcript.payload(), TRANSCRIPT_BYTES)
        stream.metadata(value.metadata)
        stream.string(value.idempotencyKey, 128)
        // The flag byte tells decode whether a nonce follows, and the nonce must be exactly 32
        // bytes.
        stream.writeBoolean(value.challenge != null)
        value.challenge?.let { stream.bytes(it.nonce, NONCE_BYTES, NONCE_BYTES) }
        stream.writeBoolean(value.keyGenerationStarted)
        stream.writeBoolean(value.completionAttempted)
        stream.writeBoolean(value.proof != null)
        value.proof?.let {
            stream.bytes(it.publicKeySpki, 64, 1024)
            stream.bytes(it.challengeSignature, 48, 256)
            // Decode accepts a chain of 1 to 8 certificates, each from 128 bytes to 16 KiB.
            stream.writeInt(it.attestationCertificateChainDer.size)
            it.attestationCertificateChainDer.forEach { certificate ->
                stream.bytes(certificate, 128, 16 * 1024)
            }
            stream.string(it.clientReportedSecurityLevel.name, 64)
        }
    }

    fun decode(raw: ByteArray, endpoint: BackendEndpoint): PendingDeviceLink = read(raw) { stream ->
        require(stream.readInt() == 1)
        // The transcript is parsed against the supplied endpoint, and its scope supplies both the
        // challenge scope and the proof's challenge id.
        val transcript = DeviceLinkTranscript.parse(stream.string(TRANSCRIPT_BYTES), endpoint)
        val metadata = stream.metadata()
        val idempotencyKey = stream.string(128)
        val challenge = if (stream.flag()) {
            DeviceLinkChallenge(
                scope = transcript.scope,
                nonce = stream.bytes(NONCE_BYTES, NONCE_BYTES)
            )
        } else {
            null
        }
        val keyGenerationStarted = stream.flag()
        val completionAttempted = stream.flag()
        val proof = if (stream.flag()) {
            val publicKeySpki = stream.bytes(64, 1024)
            val challengeSignature = stream.bytes(48, 256)
            val chainSize = stream.readInt()
            require(chainSize in 1..8)
            val certificateChain = List(chainSize) { stream.bytes(128, 16 * 1024) }
            // The security level is read last, after the chain, to match encode; valueOf throws if
            // the stored name is not a HardwareSecurityLevel constant.
            DeviceEnrollmentCompleteRequest(
                "RAVEN_DEVICE_ENROLLMENT_V1",
                idempotencyKey = idempotencyKey,
                challengeId = transcript.scope.linkId,
                publicKeySpki = publicKeySpki,
                challengeSignature = challengeSignature,
                attestationCertificateChainDer = certificateChain,
                metadata = metadata,
                clientReportedSecurityLevel = HardwareSecurityLevel.valueOf(stream.string(64))
            )
        } else {
            null
        }
        PendingDeviceLink(
            transcript = transcript,
            metadata = metadata,
            idempotencyKey = idempotencyKey,
            challenge = challenge,
            keyGenerationStarted = keyGenerationStarted,
            proof = proof,
            completionAttempted = completionAttempted
        )
    }

    fun encodeSource(v: SourceDeviceLinkAttempt): ByteArray = write { stream ->
        stream.writeInt(1)
        stream.string(v.requestId, 128)
        stream.string(v.directoryRevision, 32)
        // The secret must give exactly 32 bytes inside useCopy, or the bytes check throws.
        v.secret.useCopy { stream.bytes(it, 32, 32) }
        stream.writeBoolean(v.scope != null)
        v.scope?.let { stream.scope(it) }
        stream.writeBoolean(v.approvalRequestId != null)
        v.approvalRequestId?.let {
            stream.string(it, 128)
            // Approval id, revision and fingerprint are written as a unit; an approval id with a
            // null revision or fingerprint throws here.
            stream.string(requireNotNull(v.approvalRevision), 32)
            stream.string(requireNotNull(v.approvalFingerprint), 64)
        }
    }

    fun decodeSource(raw: ByteArray): SourceDeviceLinkAttempt = read(raw) { stream ->
        require(stream.readInt() == 1)
        val requestId = stream.string(128)
        val directoryRevision = stream.string(32)
        val grant = stream.bytes(32, 32)
        // The raw grant bytes are zeroed whether fromBytes succeeds or throws.
        val secret = try {
            DeviceLinkSecret.fromBytes(grant)
        } finally {
            grant.fill(0)
        }
        val scope = if (stream.flag()) stream.scope() else null
        // Named arguments are evaluated in source order, so the three approval strings are read in
        // the order encodeSource wrote them.
        val approval = stream.flag()
        SourceDeviceLinkAttempt(
            requestId = requestId,
            directoryRevision = directoryRevision,
            secret = secret,
            scope = scope,
            approvalRequestId = if (approval) stream.string(128) else null,
            approvalRevision = if (approval) stream.string(32) else null,
            approvalFingerprint = if (approval) stream.string(64) else null
        )
    }

    fun equal(a: PendingDeviceLink?, b: PendingDeviceLink?): Boolean {
        // Two nulls are equal and a single null is not. Otherwise both values are encoded, which
        // throws if either breaks a field bound, and then compared with MessageDigest.isEqual.
        if (a == null || b == null) return a == null && b == null
        val first = encode(a)
        val second = encode(b)
        return try {
            MessageDigest.isEqual(first, second)
        } finally {
            first.fill(0)
            second.fill(0)
        }
    }

    fun equalSource(a: SourceDeviceLinkAttempt?, b: SourceDeviceLinkAttempt?): Boolean {
        if (a == null || b == null) return a == null && b == null
        val first = encodeSource(a)
        val second = encodeSource(b)
        return try {
            MessageDigest.isEqual(first, second)
        } finally {
            first.fill(0)
            second.fill(0)
        }
    }

    private fun write(block: (DataOutputStream) -> Unit): ByteArray {
        val buffer = ByteArrayOutputStream()
        DataOutputStream(buffer).use(block)
        // The stream is closed before toByteArray, which still returns everything written. Output
        // above MAX_BYTES (196,608 bytes) is rejected.
        return buffer.toByteArray().also { require(it.size in 1..MAX_BYTES) }
    }

    private fun <T> read(raw: ByteArray, block: (DataInputStream) -> T): T {
        require(raw.size in 1..MAX_BYTES)
        // After block returns, available() must be 0, so input with trailing bytes past the last
        // field is rejected.
        return DataInputStream(ByteArrayInputStream(raw)).use { stream ->
            block(stream).also { require(stream.available() == 0) }
        }
    }

    /**
     * Only the bytes that writeBoolean produces, 0 and 1, are accepted, so a corrupted flag fails
     * instead of reading as true.
     */
    private fun DataInputStream.flag(): Boolean = when (readUnsignedByte()) {
        0 -> false
        1 -> true
        else -> throw IllegalArgumentException("Failed requirement.")
    }

    private fun DataOutputStream.bytes(value: ByteArray, min: Int, max: Int) {
        require(value.size in min..max)
        writeInt(value.size)
        write(value)
    }

    private fun DataInputStream.bytes(min: Int, max: Int): ByteArray {
        val size = readInt()
        require(size in min..max)
        // readFully throws EOFException if fewer than size bytes remain.
        return ByteArray(size).also(::readFully)
    }

    private fun DataOutputStream.string(value: String, maxCharacters: Int) {
        val encoded = value.encodeToByteArray()
        try {
            // Length is checked in UTF-16 chars, while the byte cap allows up to 4 bytes per char;
            // for example, a 128-char limit permits 512 encoded bytes.
            require(value.length in 1..maxCharacters)
            bytes(encoded, 1, maxCharacters * 4)
        } finally {
            encoded.fill(0)
        }
    }

    private fun DataInputStream.string(maxCharacters: Int): String {
        // Malformed UTF-8 is reported as an exception rather than replaced, and the decoded char
        // count is checked against the same limit the encoder used.
        val encoded = bytes(1, maxCharacters * 4)
        return try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(encoded))
                .toString()
                .also { require(it.length in 1..maxCharacters) }
        } finally {
            encoded.fill(0)
        }
    }

    private fun DataOutputStream.metadata(value: AndroidDeviceClientMetadata) {
        string(value.appVersionName, 64)
        writeLong(value.appVersionCode)
        writeInt(value.osApiLevel)
        string(value.manufacturer, 128)
        string(value.model, 128)
    }

    private fun DataInputStream.metadata(): AndroidDeviceClientMetadata = AndroidDeviceClientMetadata(
        appVersionName = string(64),
        appVersionCode = readLong(),
        osApiLevel = readInt(),
        manufacturer = string(128),
        model = string(128)
    )

    private fun DataOutputStream.scope(value: DeviceLinkScope) {
        string(value.linkId, 69)
        string(value.accountId, 64)
        writeInt(value.sourceDeviceId)
        writeInt(value.targetDeviceId)
        writeLong(value.expiresAtEpochMillis)
        string(value.directoryRevision, 32)
    }

    private fun DataInputStream.scope(): DeviceLinkScope = DeviceLinkScope(
        linkId = string(69),
        accountId = string(64),
        sourceDeviceId = readInt(),
        targetDeviceId = readInt(),
        expiresAtEpochMillis = readLong(),
        directoryRevision = string(32)
    )

    private const val NONCE_BYTES = 32
    private const val TRANSCRIPT_BYTES = 2_048
}
