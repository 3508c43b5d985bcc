/*
 * Persists one device-enrollment state (empty, pending or active) as a single row in an encrypted
 * SQLite table, and checks on read that the filled and null columns fit the row's kind. The
 * constructor creates the table and adds the receipt column to an existing table that lacks it, so
 * it runs before any load or save. save deletes and reinserts the row inside one transaction, and
 * load maps that row back into a state object. Pending attempts and active receipts are stored as
 * version-tagged, length-prefixed binary blobs, written with DataOutputStream and read back with
 * DataInputStream under fixed size bounds.
 */
package com.taltavex.core.network

import android.database.Cursor
import com.taltavex.core.database.RavenEncryptedDatabase
import com.taltavex.core.identity.DeviceEnrollmentChallenge
import com.taltavex.core.identity.DeviceEnrollmentProof
import com.taltavex.core.identity.EnrollmentChallengeId
import com.taltavex.core.identity.HardwareSecurityLevel
import com.taltavex.core.model.DeviceId
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/**
 * SQLCipher-backed store for the singleton device-enrollment state.
 */
class SqlCipherDeviceEnrollmentStateStore(
    private val database: RavenEncryptedDatabase,
) : DeviceEnrollmentStateStore {

    /**
     * Table creation and the column check share one transaction, so a second open finds both steps
     * already done and changes nothing.
     */
    init {
        database.transaction {
            database.execute(
                """
                CREATE TABLE IF NOT EXISTS raven_device_enrollment_state (
                    singleton_id INTEGER PRIMARY KEY CHECK(singleton_id = 1),
                    state_kind TEXT NOT NULL,
                    challenge_id TEXT,
                    challenge_nonce BLOB,
                    expires_at_epoch_millis INTEGER,
                    idempotency_key TEXT,
                    pending_phase TEXT,
                    public_key_sha256 TEXT,
                    active_device_id TEXT,
                    attempted_request BLOB,
                    format_version INTEGER NOT NULL,
                    active_receipt BLOB
                )
                """.trimIndent(),
            )
            // SQLite lacks a conditional ADD COLUMN. Testing the table schema
            // makes local upgrade and second-open idempotent.
            val hasReceiptColumn = database.queryList(
                "PRAGMA table_info(raven_device_enrollment_state)",
            ) { cursor -> cursor.getString(1) }.contains("active_receipt")
            // table_info returns one row per column with the column name at index 1. A table made
            // by the CREATE above already has active_receipt, so the ALTER runs only for an
            // existing table whose schema lacks it.
            if (!hasReceiptColumn) {
                database.execute(
                    "ALTER TABLE raven_device_enrollment_state ADD COLUMN active_receipt BLOB",
                )
            }
        }
    }

    /**
     * Column indices below follow the SELECT order: 0 state_kind, 1 challenge_id, 2
     * challenge_nonce, 3 expiry, 4 idempotency_key, 5 pending_phase, 6 public_key_sha256, 7
     * active_device_id, 8 attempted_request, 9 format_version, 10 active_receipt. A null result
     * from queryOne falls through to Empty.
     */
    override fun load(): DeviceEnrollmentLocalState = database.queryOne(
        """
        SELECT state_kind, challenge_id, challenge_nonce, expires_at_epoch_millis,
               idempotency_key, pending_phase, public_key_sha256, active_device_id,
               attempted_request, format_version, active_receipt
        FROM raven_device_enrollment_state
        WHERE singleton_id = 1
        """.trimIndent(),
    ) { cursor ->
        val formatVersion = cursor.getLong(9)
        // Rows of version 2 and the current version 3 are readable, but save always writes version
        // 3.
        require(
            formatVersion == 2L ||
                formatVersion == FORMAT_VERSION.toLong(),
        ) {
            "Unsupported device-enrollment state format"
        }
        // A version 2 row must not contain a receipt.
        require(formatVersion != 2L || cursor.isNull(10)) {
            "Legacy enrollment cannot contain a new receipt"
        }
        // An unknown kind string fails through error(), which throws IllegalStateException,
        // instead of yielding a default state.
        when (cursor.getString(0)) {
            KIND_PENDING -> {
                // A pending row needs a complete challenge (id, nonce, expiry) plus its
                // idempotency key and phase. It must not hold the active-only device id or
                // receipt.
                require(!cursor.isNull(1) && !cursor.isNull(2) && !cursor.isNull(3)) {
                    "Incomplete pending enrollment challenge"
                }
                require(!cursor.isNull(4) && !cursor.isNull(5)) {
                    "Incomplete pending enrollment provenance"
                }
                require(cursor.isNull(7)) { "Pending enrollment cannot contain active device id" }
                require(cursor.isNull(10)) { "Pending enrollment cannot contain active receipt" }
                // copyOf gives the challenge its own nonce array. The attempt blob does not store
                // the challenge id, so decodeAttempt rebuilds the proof with challenge.id from
                // this row.
                val challenge = DeviceEnrollmentChallenge(
                    id = EnrollmentChallengeId(cursor.getString(1)),
                    nonce = cursor.getBlob(2).copyOf(),
                    expiresAtEpochMillis = cursor.getLong(3),
                )
                // valueOf throws on an unknown name. That failure is rethrown as
                // IllegalStateException with the original as its cause.
                val phase = try {
                    PendingEnrollmentPhase.valueOf(cursor.getString(5))
                } catch (error: Throwable) {
                    throw IllegalStateException("Unsupported pending enrollment phase", error)
                }
                DeviceEnrollmentLocalState.Pending(
                    challenge = challenge,
                    idempotencyKey = cursor.getString(4),
                    phase = phase,
                    publicKeySha256 = if (cursor.isNull(6)) null else cursor.getString(6),
                    attempt = if (cursor.isNull(8)) null else decodeAttempt(cursor.getBlob(8), challenge.id),
                )
            }
            // An active row must have every pending column null and both the key hash and device
            // id present. The receipt stays optional, and it is always null in version 2 rows.
            KIND_ACTIVE -> {
                require(cursor.isNull(1) && cursor.isNull(2) && cursor.isNull(3)) {
                    "Active enrollment cannot retain pending challenge"
                }
                require(cursor.isNull(4) && cursor.isNull(5) && cursor.isNull(8)) {
                    "Active enrollment cannot retain pending submission state"
                }
                require(!cursor.isNull(6) && !cursor.isNull(7)) {
                    "Incomplete active enrollment provenance"
                }
                DeviceEnrollmentLocalState.Active(
                    deviceId = DeviceId(cursor.getString(7)),
                    publicKeySha256 = cursor.getString(6),
                    serverReceipt = if (cursor.isNull(10)) null else decodeReceipt(cursor.getBlob(10)),
                )
            }
            else -> error("Unsupported device-enrollment state kind")
        }
    } ?: DeviceEnrollmentLocalState.Empty

    /**
     * Saving Empty is the same as clear(), so no row is left and load returns Empty.
     */
    override fun save(state: DeviceEnrollmentLocalState) {
        if (state is DeviceEnrollmentLocalState.Empty) {
            clear()
            return
        }
        // Replace the singleton row within one transaction.
        database.transaction {
            // The old row is deleted first so that the insert with singleton_id 1 does not collide
            // with the primary key.
            database.execute("DELETE FROM raven_device_enrollment_state WHERE singleton_id = 1")
            when (state) {
                is DeviceEnrollmentLocalState.Pending -> {
                    // Encoding runs inside the transaction and throws IllegalArgumentException if
                    // any field is outside its bounds.
                    val encodedAttempt = state.attempt?.let(::encodeAttempt)
                    database.execute(
                        """
                        INSERT INTO raven_device_enrollment_state(
                            singleton_id, state_kind, challenge_id, challenge_nonce,
                            expires_at_epoch_millis, idempotency_key, pending_phase,
                            public_key_sha256, active_device_id, attempted_request, format_version, active_receipt
                        ) VALUES (1, ?, ?, ?, ?, ?, ?, ?, NULL, ?, ?, NULL)
                        """.trimIndent(),
                        arrayOf(
                            KIND_PENDING,
                            state.challenge.id.value,
                            state.challenge.nonce.copyOf(),
                            state.challenge.expiresAtEpochMillis,
                            state.idempotencyKey,
                            state.phase.name,
                            state.publicKeySha256,
                            encodedAttempt,
                            FORMAT_VERSION,
                        ),
                    )
                    // The encoded attempt is zeroed once the insert has been executed with it.
                    encodedAttempt?.fill(0)
                }
                is DeviceEnrollmentLocalState.Active -> {
                    val encodedReceipt = state.serverReceipt?.let(::encodeReceipt)
                    database.execute(
                        """
                        INSERT INTO raven_device_enrollment_state(
                            singleton_id, state_kind, challenge_id, challenge_nonce,
                            expires_at_epoch_millis, idempotency_key, pending_phase,
                            public_key_sha256, active_device_id, attempted_request, format_version, active_receipt
                        ) VALUES (1, ?, NULL, NULL, NULL, NULL, NULL, ?, ?, NULL, ?, ?)
                        """.trimIndent(),
                        arrayOf(KIND_ACTIVE, state.publicKeySha256, state.deviceId.value, FORMAT_VERSION, encodedReceipt),
                    )
                }
                // Not reachable because Empty returns early. The branch only makes the when
                // exhaustive.
                DeviceEnrollmentLocalState.Empty -> error("Handled above")
            }
        }
    }

    /**
     * Not wrapped in a transaction, since it is a single statement.
     */
    override fun clear() {
        database.execute("DELETE FROM raven_device_enrollment_state WHERE singleton_id = 1")
    }

    /**
     * Receipt layout, in order: int version, device id, status name, security level name, two
     * booleans, trust source name and enrolledAt as a long. Each string is written as a 4-byte
     * length followed by UTF-8 bytes.
     */
    private fun encodeReceipt(response: DeviceEnrollmentCompleteResponse): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeInt(RECEIPT_FORMAT_VERSION)
            out.writeString(response.deviceId.value, MAX_ID_CHARS)
            out.writeString(response.status.name, 16)
            out.writeString(response.trust.securityLevel.name, 32)
            out.writeBoolean(response.trust.verifiedBoot)
            out.writeBoolean(response.trust.appIdentityVerified)
            out.writeString(response.trust.source.name, 64)
            out.writeLong(response.enrolledAtEpochMillis)
        }
        // Worked bound: a 256-char device id may take up to 1024 bytes plus a 4-byte prefix. The
        // whole receipt must still fit in 2048 bytes.
        return bytes.toByteArray().also { require(it.size <= MAX_RECEIPT_BYTES) }
    }

    /**
     * Fields are read in the order encodeReceipt wrote them. A short blob fails inside readInt,
     * readLong or readFully with EOFException.
     */
    private fun decodeReceipt(encoded: ByteArray): DeviceEnrollmentCompleteResponse {
        require(encoded.size in 1..MAX_RECEIPT_BYTES)
        return DataInputStream(ByteArrayInputStream(encoded)).use { input ->
            require(input.readInt() == RECEIPT_FORMAT_VERSION)
            val deviceId = DeviceId(input.readString(MAX_ID_CHARS))
            val status = DeviceEnrollmentStatus.valueOf(input.readString(16))
            val securityLevel = ServerAttestedSecurityLevel.valueOf(input.readString(32))
            // DataInputStream.readBoolean treats any nonzero byte as true. This stricter reader
            // accepts only 0 or 1, the bytes writeBoolean produces.
            fun readBoolean(): Boolean {
                val raw = input.readUnsignedByte()
                require(raw in 0..1)
                return raw == 1
            }
            val verifiedBoot = readBoolean()
            val appIdentityVerified = readBoolean()
            val source = DeviceTrustSource.valueOf(input.readString(64))
            val enrolledAt = input.readLong()
            // For a ByteArrayInputStream, available() == 0 means every byte was consumed, so
            // trailing data is rejected.
            require(input.available() == 0)
            DeviceEnrollmentCompleteResponse(
                deviceId = deviceId,
                status = status,
                trust = DeviceEnrollmentTrust(
                    securityLevel = securityLevel,
                    verifiedBoot = verifiedBoot,
                    appIdentityVerified = appIdentityVerified,
                    source = source,
                ),
                enrolledAtEpochMillis = enrolledAt,
            )
        }
    }

    /**
     * Attempt layout, in order: int version, public key, signature, certificate count, each
     * certificate, security level, app version name and code, OS API level, manufacturer and
     * model. Binary fields are length-prefixed and bounded by the MIN/MAX constants.
     */
    private fun encodeAttempt(attempt: PendingEnrollmentAttempt): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeInt(ATTEMPT_FORMAT_VERSION)
            out.writeBytes(attempt.proof.publicKeySpki, MIN_PUBLIC_KEY_BYTES, MAX_PUBLIC_KEY_BYTES)
            out.writeBytes(attempt.proof.challengeSignature, MIN_SIGNATURE_BYTES, MAX_SIGNATURE_BYTES)
            // decodeAttempt accepts only 1 to MAX_CERTIFICATE_COUNT entries in this count.
            out.writeInt(attempt.proof.attestationCertificateChainDer.size)
            attempt.proof.attestationCertificateChainDer.forEach { certificate ->
                out.writeBytes(certificate, MIN_CERTIFICATE_BYTES, MAX_CERTIFICATE_BYTES)
            }
            out.writeString(attempt.proof.securityLevel.name, 64)
            out.writeString(attempt.metadata.appVersionName, 64)
            out.writeLong(attempt.metadata.appVersionCode)
            out.writeInt(attempt.metadata.osApiLevel)
            out.writeString(attempt.metadata.manufacturer, MAX_METADATA_CHARS)
            out.writeString(attempt.metadata.model, MAX_METADATA_CHARS)
        }
        return bytes.toByteArray().also {
            // Worked bound: eight certificates of 16 KiB each take 131072 bytes, which is within
            // the 196608-byte limit together with the other fields.
            require(it.size in 1..MAX_ATTEMPT_BYTES) { "Attempted enrollment request is too large" }
        }
    }

    private fun decodeAttempt(
        encoded: ByteArray,
        challengeId: EnrollmentChallengeId,
    ): PendingEnrollmentAttempt {
        // Checking the size before parsing limits how much any stored blob can make the decoder
        // read.
        require(encoded.size in 1..MAX_ATTEMPT_BYTES) { "Invalid attempted enrollment request size" }
        return DataInputStream(ByteArrayInputStream(encoded)).use { input ->
            require(input.readInt() == ATTEMPT_FORMAT_VERSION) {
                "Unsupported attempted enrollment request format"
            }
            val publicKey = input.readBytes(MIN_PUBLIC_KEY_BYTES, MAX_PUBLIC_KEY_BYTES)
            val signature = input.readBytes(MIN_SIGNATURE_BYTES, MAX_SIGNATURE_BYTES)
            // The count is validated before it sizes the list, so a corrupt value cannot force a
            // huge allocation.
            val certificateCount = input.readInt()
            require(certificateCount in 1..MAX_CERTIFICATE_COUNT) {
                "Invalid attempted attestation chain size"
            }
            val certificates = ArrayList<ByteArray>(certificateCount)
            repeat(certificateCount) {
                certificates += input.readBytes(MIN_CERTIFICATE_BYTES, MAX_CERTIFICATE_BYTES)
            }
            // Same as the phase parse in load: an unknown enum name becomes IllegalStateException.
            val securityLevel = try {
                HardwareSecurityLevel.valueOf(input.readString(64))
            } catch (error: Throwable) {
                throw IllegalStateException("Invalid attempted hardware security level", error)
            }
            val metadata = AndroidDeviceClientMetadata(
                appVersionName = input.readString(64),
                appVersionCode = input.readLong(),
                osApiLevel = input.readInt(),
                manufacturer = input.readString(MAX_METADATA_CHARS),
                model = input.readString(MAX_METADATA_CHARS),
            )
            // Metadata is checked after it is fully read and before the attempt object is built.
            requireValidMetadata(metadata)
            require(input.available() == 0) { "Trailing attempted enrollment request bytes" }
            PendingEnrollmentAttempt(
                proof = DeviceEnrollmentProof(
                    challengeId = challengeId,
                    publicKeySpki = publicKey,
                    challengeSignature = signature,
                    attestationCertificateChainDer = certificates,
                    securityLevel = securityLevel,
                ),
                metadata = metadata,
            )
        }
    }

    /**
     * This overload takes a byte array and bounds, so it does not hide
     * DataOutputStream.writeBytes(String). It writes a 4-byte big-endian length, then the raw
     * bytes.
     */
    private fun DataOutputStream.writeBytes(value: ByteArray, min: Int, max: Int) {
        require(value.size in min..max) { "Invalid attempted enrollment binary field" }
        writeInt(value.size)
        write(value)
    }

    /**
     * readFully throws EOFException if fewer than length bytes remain, so a declared length cannot
     * outrun the blob.
     */
    private fun DataInputStream.readBytes(min: Int, max: Int): ByteArray {
        val length = readInt()
        require(length in min..max) { "Invalid attempted enrollment binary field size" }
        return ByteArray(length).also(::readFully)
    }

    /**
     * maxChars limits UTF-16 chars, and maxChars * 4 caps the encoded bytes. For example, model at
     * 128 chars may encode to at most 512 bytes. Blank values are rejected on both write and read.
     */
    private fun DataOutputStream.writeString(value: String, maxChars: Int) {
        require(value.isNotBlank() && value.length <= maxChars) {
            "Invalid attempted enrollment string"
        }
        val encoded = value.toByteArray(Charsets.UTF_8)
        require(encoded.size <= maxChars * 4) { "Attempted enrollment string is too large" }
        writeInt(encoded.size)
        write(encoded)
        // Only the temporary UTF-8 buffer is zeroed; the source String is untouched.
        encoded.fill(0)
    }

    /**
     * Worked case: readString(16) accepts lengths 1 to 64 bytes, then requires the decoded text to
     * be non-blank and at most 16 chars.
     */
    private fun DataInputStream.readString(maxChars: Int): String {
        val length = readInt()
        require(length in 1..maxChars * 4) { "Invalid attempted enrollment string size" }
        val encoded = ByteArray(length).also(::readFully)
        // The finally block zeroes the buffer even when decoding or the require throws.
        return try {
            String(encoded, Charsets.UTF_8).also {
                require(it.isNotBlank() && it.length <= maxChars) {
                    "Invalid attempted enrollment string"
                }
            }
        } finally {
            encoded.fill(0)
        }
    }

    private companion object {
        const val KIND_PENDING = "PENDING"
        const val KIND_ACTIVE = "ACTIVE"
        const val ATTEMPT_FORMAT_VERSION = 1
        const val RECEIPT_FORMAT_VERSION = 1
        /**
         * The row format version is separate from the versions tagged inside the attempt and
         * receipt blobs, so each can be checked on its own.
         */
        const val FORMAT_VERSION = 3
        const val MIN_PUBLIC_KEY_BYTES = 64
        const val MAX_PUBLIC_KEY_BYTES = 1024
        const val MIN_SIGNATURE_BYTES = 48
        const val MAX_SIGNATURE_BYTES = 256
        const val MIN_CERTIFICATE_BYTES = 128
        const val MAX_CERTIFICATE_BYTES = 16 * 1024
        const val MAX_CERTIFICATE_COUNT = 8
        const val MAX_METADATA_CHARS = 128
        /**
         * 192 * 1024 = 196608 bytes for one encoded attempt.
         */
        const val MAX_ATTEMPT_BYTES = 192 * 1024
        /**
         * 2048 bytes caps an encoded receipt, and decodeReceipt rejects larger stored blobs before
         * parsing.
         */
        const val MAX_RECEIPT_BYTES = 2048
        const val MAX_ID_CHARS = 256
    }
}
